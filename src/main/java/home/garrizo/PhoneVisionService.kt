/*
 * Runs vision analysis for bound clients through a Messenger whose handler works on the main
 * looper. One message kind starts a request and another cancels it. Only one request runs at a
 * time, on a single worker thread, and the result or error returns to the sender in a Bundle. Both
 * cancellation and onDestroy ask the native side to stop. If the same request is still busy 1.5 s
 * later, they kill the process. busy and requestEpoch are read and written only on the main
 * looper.
 */
package home.garrizo

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Bundle
import java.util.concurrent.Executors

class PhoneVisionService : Service() {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var busy = false
    /**
     * Goes up once per accepted request. A delayed kill fires only if the epoch it captured still
     * matches. For example, if a cancel captures epoch 3 and a new request has raised it to 4, the
     * kill is skipped.
     */
    private var requestEpoch = 0
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        when (message.what) {
            2 -> {
                val epoch = requestEpoch
                if (Edition.allows(Capability.VISION)) {
                    runCatching { VisionNative.cancel() }
                }
                // If the same request is still running after the cancel, kill the process
                main.postDelayed({ if (busy && requestEpoch == epoch) android.os.Process.killProcess(android.os.Process.myPid()) }, 1500)
                true
            }
            1 -> {
                val replyTo = message.replyTo
                val data = message.data
                // A second request while one is running gets an error reply at once and does not
                // queue.
                if (busy) {
                    runCatching { replyTo?.send(Message.obtain(null, 1).apply {
                        setData(Bundle().apply {
                            putString("error", "Another Vision request is running")
                        })
                    }) }
                    return@Handler true
                }
                busy = true
                requestEpoch++
                worker.execute {
                    val reply = Bundle()
                    try {
                        // model, projector, image and question must all be present, or the !!
                        // throws and the request gets an error reply. The timeout defaults to
                        // 60000 ms.
                        val answer = VisionNative.analyse(
                            data.getString("model")!!, data.getString("projector")!!,
                            data.getByteArray("image")!!, data.getString("question")!!,
                            data.getLong("timeout_ms", 60_000))
                        reply.putString("answer", String(answer, Charsets.UTF_8))
                    } catch (error: Throwable) {
                        reply.putString("error", error.message ?: "Vision backend unavailable")
                    }
                    // busy is cleared on the main looper, the same thread that reads it.
                    Handler(mainLooper).post {
                        busy = false
                        // A failed send, for example when the client has gone away, is ignored.
                        runCatching {
                            replyTo.send(Message.obtain(null, 1).apply { setData(reply) })
                        }
                    }
                }
                true
            }
            else -> false
        }
    })

    /**
     * Binding is refused when the edition does not allow vision.
     */
    override fun onBind(intent: Intent): IBinder? =
        if (Edition.allows(Capability.VISION)) messenger.binder else null

    override fun onDestroy() {
        val epoch = requestEpoch
        if (Edition.allows(Capability.VISION)) {
            runCatching { VisionNative.cancel() }
        }
        main.postDelayed({ if (busy && requestEpoch == epoch) android.os.Process.killProcess(android.os.Process.myPid()) }, 1500)
        // shutdown does not stop a running task. The delayed kill handles a stuck analysis.
        worker.shutdown()
        super.onDestroy()
    }
}
