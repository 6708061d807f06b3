/*
 * Listening modes: off, general wake, answering an incoming call, ending a connected call.
 */
package home.garrizo

enum class WakeMode { OFF, WAKE, ANSWER, END }
