/*
 * Finds the paired Hub on the local network with DNS-SD by matching service names against the
 * token-derived id, and keeps its verified base URL in a DiscoveryAddress. A matching service is
 * either watched for address updates (API 34 and later) or resolved once. Every candidate address
 * goes through HubIdentity.verify on the single io thread before it is stored. endpoint() polls
 * for that address and can fall back to a caller-supplied base. close() stops discovery, clears
 * the address and shuts io down, so late callbacks do nothing.
 */
package ai.garrizo.common;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class HubDiscovery implements AutoCloseable {
    public static final String TYPE = "_garrizo-ai._tcp.";
    final NsdManager nsd;
    final String token;
    final String id;
    NsdManager.DiscoveryListener listener;
    NsdManager.ServiceInfoCallback updates;
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final DiscoveryAddress address = new DiscoveryAddress();
    volatile String detail = "Searching for paired Hub";
    final Executor callbacks = new DiscoveryCallbacks(io, () -> this.closed);
    volatile boolean closed;

    public HubDiscovery(Context context, String token) throws Exception {
        nsd = context.getSystemService(NsdManager.class);
        this.token = token;
        id = HubIdentity.id(token);
        listener = new NsdManager.DiscoveryListener() {
            public void onStartDiscoveryFailed(String type, int code) { detail = "Discovery unavailable (" + code + ")"; }
            public void onStopDiscoveryFailed(String type, int code) {}
            public void onDiscoveryStarted(String type) {}
            public void onDiscoveryStopped(String type) {}
            // Losing the matching service bumps the generation, so any verification still running
            // for the old address is discarded.
            public void onServiceLost(NsdServiceInfo service) { if (DiscoveryAddress.matches(service.getServiceName(), id)) invalidate(); }
            public void onServiceFound(NsdServiceInfo service) {
                if (closed || !DiscoveryAddress.matches(service.getServiceName(), id))
                    return;
                // registerServiceInfoCallback exists from API 34 and keeps reporting address
                // changes; older versions get only a one-shot resolve.
                if (Build.VERSION.SDK_INT >= 34) watch(service);
                else resolve(service);
            }
        };
        nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, listener);
    }
    /**
     * generation is taken before the address is checked; if begin or invalidate runs during the
     * identity round trip, verified() ignores this candidate.
     */
    void verify(NsdServiceInfo service, long generation) {
        try {
            io.execute(() -> {
                if (closed)
                    return;
                try {
                    InetAddress resolved = service.getHost();
                    if (resolved == null)
                        return;
                    String host = resolved.getHostAddress();
                    String candidate = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + service.getPort();
                    HubIdentity.verify(candidate, token);
                    // closed is checked again because the network round trip may block while
                    // close() runs.
                    if (closed)
                        return;
                    address.verified(generation, candidate);
                    detail = "Paired Hub found";
                } catch (Exception rejected) { detail = "Hub identity verification failed"; }
            });
        } catch (RejectedExecutionException shuttingDown) {
        }
    }
    void resolve(NsdServiceInfo service) {
        long generation = address.begin();
        try {
            nsd.resolveService(service, new NsdManager.ResolveListener() {
                public void onResolveFailed(NsdServiceInfo info, int code) { detail = "Resolve failed (" + code + ")"; }
                public void onServiceResolved(NsdServiceInfo info) { verify(info, generation); }
            });
        } catch (Exception unavailable) { detail = "Resolve unavailable"; }
    }
    /**
     * Synchronized with close(). Only one watch is registered, and later matching services are
     * ignored while updates is non-null.
     */
    synchronized void watch(NsdServiceInfo service) {
        if (updates != null)
            return;
        NsdManager.ServiceInfoCallback callback = updates = new NsdManager.ServiceInfoCallback() {
            public void onServiceInfoCallbackRegistrationFailed(int code) {
                detail = "Address watch unavailable";
                // Clearing updates lets a later found service try to register a watch again.
                updates = null;
                resolve(service);
            }
            // Each update starts a new generation, so an older update still being verified cannot
            // replace this one.
            public void onServiceUpdated(NsdServiceInfo current) { verify(current, address.begin()); }
            public void onServiceLost() { invalidate(); }
            public void onServiceInfoCallbackUnregistered() {}
        };
        try {
            nsd.registerServiceInfoCallback(service, callbacks, callback);
        } catch (Exception unavailable) {
            updates = null;
            resolve(service);
        }
    }
    public String endpoint(String fallback) throws Exception {
        String current = address.get();
        if (!current.isEmpty()) return current;
        // Waits up to 1200 ms, polling every 50 ms, for discovery to supply a verified address.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1200);
        while (!closed && System.nanoTime() < deadline) {
            current = address.get(); if (!current.isEmpty()) return current;
            Thread.sleep(50);
        }
        if (fallback == null || fallback.isEmpty()) throw new IOException(detail);
        // A fallback is returned only after it passes the same identity check as a discovered
        // address.
        HubIdentity.verify(fallback, token); return fallback;
    }
    public String status() { return detail; }
    public void invalidate() { address.invalidate(); detail = "Waiting to rediscover paired Hub"; }
    public synchronized void close() {
        // closed is set first so that queued io tasks and watch callbacks bail out before the
        // address is cleared.
        closed = true;
        invalidate();
        try { nsd.stopServiceDiscovery(listener); } catch (Exception ignored) {}
        if (Build.VERSION.SDK_INT >= 34 && updates != null) try { nsd.unregisterServiceInfoCallback(updates); } catch (Exception ignored) {}
        updates = null;
        io.shutdownNow();
    }
}
