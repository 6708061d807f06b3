/*
 * Runs one on-device Vision question against a camera JPEG by binding to PhoneVisionService and
 * exchanging Messenger messages with it. analyse first checks the edition, the settings and the
 * intercom state, then shrinks the image with prepareImage. It binds the service and, once
 * connected, sends the model and projector paths, the image, the question and the timeout. It then
 * polls a latch every 100 ms, rechecking the conditions each time, until the reply arrives. The
 * lock keeps it to one request at a time, and the generation counter lets cancel stop the running
 * request from another thread.
 */
package home.garrizo

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.SystemClock
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

object PhoneVisionInference {
  /**
   * Set to the service Messenger once the service connects, and cleared in analyse's finally, so
   * that cancel only has something to signal while a request is bound.
   */
  @Volatile private var active: Messenger? = null
  private val gate = ReentrantLock()
  /**
   * analyse snapshots this counter at entry, and its wait loop fails as soon as the value differs,
   * so any increment aborts the running request.
   */
  private val generation = AtomicLong()

  /**
   * Sends message what=2 to the active service, if there is one; a failed send is ignored because
   * the counter increment alone ends the wait loop.
   */
  fun cancel() {
    generation.incrementAndGet()
    runCatching { active?.send(Message.obtain(null, 2)) }
  }

  /**
   * Fits the longer side to at most 640 px and re-encodes as JPEG quality 80. For example,
   * 1920×1080 gives ratio 640/1920 ≈ 0.333, so the result is 640×360; a 400×300 image keeps its
   * size but is still recompressed.
   */
  fun prepareImage(jpeg: ByteArray): ByteArray {
    require(jpeg.size in 1..2 * 1024 * 1024)
    val source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
      ?: error("Invalid camera image")
    val ratio = minOf(1.0, 640.0 / maxOf(source.width, source.height))
    val scaled = Bitmap.createScaledBitmap(
      source,
      (source.width * ratio).toInt().coerceAtLeast(1),
      (source.height * ratio).toInt().coerceAtLeast(1),
      true,
    )
    val output = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 80, output)
    // createScaledBitmap can return the source itself when the size is unchanged, so the identity
    // check avoids recycling the same bitmap twice.
    if (scaled !== source) scaled.recycle()
    source.recycle()
    val result = output.toByteArray()
    require(result.size < 500 * 1024)
    return result
  }

  /**
   * Must be called off the main thread: replies are handled on the main looper, and this thread
   * blocks while it waits. Every failure surfaces as an exception, and only success returns the
   * JSON.
   */
  fun analyse(
    c: Context,
    jpeg: ByteArray,
    question: String,
    remote: Boolean = false,
    timeoutMs: Long = VisionInferenceSettings.millis(c),
    allowed: () -> Boolean = { true },
  ): JSONObject {
    Edition.require(Capability.VISION)
    val start = generation.get()
    // tryLock does not block, so a second caller fails at once; the outer finally unlocks only
    // after the lock was actually taken.
    check(gate.tryLock()) { "Another Vision request is running" }
    try {
    val engine = (c.applicationContext as GarrizoApp).engine
    check(engine.experimentalAi.value && (remote || (c.applicationContext as GarrizoApp).appInUse) && allowed()) {
      "Vision requires an enabled, visible foreground camera session"
    }
    check(
      engine.conversations.state.value == null &&
        engine.floor.state.value.phase == IntercomPhase.IDLE &&
        !engine.diagnostics.state.value.capture &&
        !engine.diagnostics.state.value.playback
    ) { "Vision paused while intercom audio is active" }
    val selected = PhoneVisionModels.selected(c)
      ?: error("Choose a Vision model and matching projector in Settings → Vision models")
    val compatibilityError = PhoneVisionModels.compatible(c, selected.bytes)
    if (compatibilityError != null) error(compatibilityError)
    require(jpeg.size in 1..2 * 1024 * 1024)
    require(question.length in 1..1000)
    val image = prepareImage(jpeg)
    val latch = CountDownLatch(1)
    var reply: Bundle? = null
    // The handler stores the reply Bundle and releases the latch; the wait loop then reads reply
    // after await returns.
    val replyTo = Messenger(Handler(Looper.getMainLooper()) {
      reply = it.data
      latch.countDown()
      true
    })
    val started = SystemClock.elapsedRealtime()
    // Every callback path releases the latch, so the wait loop never depends on the timeout alone
    // once binding resolves.
    val connection = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        val server = Messenger(binder)
        active = server
        runCatching {
          val message = Message.obtain(null, 1)
          message.replyTo = replyTo
          message.data = Bundle().apply {
            putString("model", File(PhoneVisionModels.dir(c), selected.model).path)
            putString("projector", File(PhoneVisionModels.dir(c), selected.projector).path)
            putByteArray("image", image)
            putString("question", question)
            putLong("timeout_ms", timeoutMs)
          }
          server.send(message)
        }.onFailure {
          reply = Bundle().apply { putString("error", it.message) }
          latch.countDown()
        }
      }

      override fun onServiceDisconnected(name: ComponentName) {
        reply = Bundle().apply { putString("error", "Vision process stopped; try a smaller compatible model") }
        latch.countDown()
      }

      // Leaves reply null, which later turns into "Vision backend unavailable".
      override fun onNullBinding(name: ComponentName) { latch.countDown() }
    }
    check(c.bindService(Intent(c, PhoneVisionService::class.java), connection, Context.BIND_AUTO_CREATE)) {
      "Cannot start local Vision backend"
    }
    try {
      var delivered = false
      // Wait in short steps so cancellation, timeout, heat and privacy state are rechecked.
      while (!delivered) {
        // Order per step: cancellation, then timeout, then a 100 ms wait, then heat, then the same
        // privacy and intercom conditions checked at entry.
        check(generation.get() == start) { "Vision cancelled" }
        check(!VisionLimits.expired(started, SystemClock.elapsedRealtime(), timeoutMs)) {
          "Vision timed out after ${timeoutMs / 1000} seconds. Increase the timeout in Vision settings or try a smaller model."
        }
        delivered = latch.await(100, TimeUnit.MILLISECONDS)
        if (Build.VERSION.SDK_INT >= 29) {
          // currentThermalStatus exists only from API 29; older devices skip the heat check.
          val thermal = c.getSystemService(PowerManager::class.java)!!.currentThermalStatus
          check(thermal < PowerManager.THERMAL_STATUS_CRITICAL) {
            "Device too warm for Vision; let it cool and retry"
          }
        }
        check(engine.experimentalAi.value && (remote || (c.applicationContext as GarrizoApp).appInUse) && allowed() &&
          engine.conversations.state.value == null &&
          engine.floor.state.value.phase == IntercomPhase.IDLE &&
          !engine.diagnostics.state.value.capture && !engine.diagnostics.state.value.playback) {
          "Vision stopped for privacy or intercom audio"
        }
      }
      if (!delivered) error("Local Vision timed out")
      val response = reply ?: error("Vision backend unavailable")
      // An "error" key wins over any "answer" in the same reply.
      response.getString("error")?.let { error(it) }
      val answer = response.getString("answer") ?: error("Vision returned no answer")
      PhoneVisionModels.checked(c, selected.id)
      return JSONObject()
        .put("success", true)
        .put("answer", answer)
        .put("model", selected.name)
        .put("processing_ms", SystemClock.elapsedRealtime() - started)
        .put("provider", "phone")
        .put("image_bytes", image.size)
    } finally {
      // Bumping the generation and sending what=2 here tells the service to stop. Unbinding and
      // then stopping the service keeps the backend from staying alive between requests.
      cancel()
      active = null
      c.unbindService(connection)
      c.stopService(Intent(c, PhoneVisionService::class.java))
    }
    } finally { gate.unlock() }
  }
}
