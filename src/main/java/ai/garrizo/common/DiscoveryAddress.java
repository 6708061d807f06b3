/*
 * Keeps one verified Hub base URL behind a generation counter. A candidate is stored only if no
 * begin or invalidate has happened since its generation was taken.
 */
package ai.garrizo.common;

public final class DiscoveryAddress {
    private long generation;
    private String base = "";
    public synchronized long begin() { return ++generation; }
    public synchronized void verified(long candidate, String value) { if (candidate == generation) base = value; }
    public synchronized void invalidate() { ++generation; base = ""; }
    public synchronized String get() { return base; }
    /**
     * Accepts the exact name, or that name followed by " (" or "-".
     */
    public static boolean matches(String name, String id) {
        String prefix = "Garrizo-" + id;
        return name.equals(prefix) || name.startsWith(prefix + " (") || name.startsWith(prefix + "-");
    }
}
