/*
 * Signals an audio-path failure whose code becomes the exception message.
 */
package home.garrizo

class AudioPathFailure(val code: String) : IllegalStateException(code)
