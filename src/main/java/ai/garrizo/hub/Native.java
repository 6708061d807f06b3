/*
 * Declares the entry points of the syllaxhub native library, which is loaded when the class
 * initializes. Results come back as byte arrays, and generateStream also passes pieces to a Sink.
 */
package ai.garrizo.hub;

final class Native {
    interface Sink { void piece(byte[] bytes); }
    static { System.loadLibrary("syllaxhub"); }
    static native byte[] load(String modelPath, int threads, int contextTokens);
    static native byte[] configure(int threads, int contextTokens, boolean enabled);
    static native byte[] generate(byte[] prompt, int maxTokens, int topK, boolean temperatureZero);
    static native byte[] generateStream(byte[] prompt, int maxTokens, int topK, boolean temperatureZero, Sink responseWriter);
    static native void cancel();
    static native void unload();
}
