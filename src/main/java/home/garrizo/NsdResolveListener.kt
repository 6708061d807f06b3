/*
 * Adapts an NsdManager resolve callback to a suspended coroutine, resuming it with the resolved
 * service, or with null when resolving fails.
 */
package home.garrizo

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class NsdResolveListener(
    private val continuation: CancellableContinuation<NsdServiceInfo?>,
) : NsdManager.ResolveListener {
    override fun onResolveFailed(service: NsdServiceInfo, errorCode: Int) {
        // The isActive check skips resuming a continuation that was already cancelled or resumed.
        if (continuation.isActive) continuation.resume(null)
    }

    override fun onServiceResolved(service: NsdServiceInfo) {
        if (continuation.isActive) continuation.resume(service)
    }
}
