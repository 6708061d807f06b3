/*
 * Tracks open sockets under a generation counter. Callers read epoch() before connecting, and
 * add() closes and rejects any socket carrying a stale epoch. restart() advances the generation
 * and closes every tracked socket, so late arrivals from the previous generation are shut rather
 * than kept.
 */
package home.garrizo

import java.io.IOException
import java.net.Socket
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicLong

class SocketSessions {
    private val generation = AtomicLong()
    private val sockets = LinkedHashSet<Socket>()

    fun epoch() = generation.get()
    @Throws(IOException::class)
    @Synchronized fun add(socket: Socket, epoch: Long): Boolean {
        if (epoch != generation.get()) { socket.close(); return false }
        sockets += socket; return true
    }
    @Synchronized fun remove(socket: Socket) { sockets -= socket }
    @Synchronized fun restart() {
        generation.incrementAndGet()
        sockets.toList().forEach { runCatching { it.close() } }
        sockets.clear()
    }
    fun current(epoch: Long) = generation.get() == epoch
    @Synchronized fun size() = sockets.size
}
