/*
 * These are the phases of the floor; IDLE means no token holds it.
 */
package home.garrizo

internal enum class IntercomPhase { IDLE, CONNECTING, TALKING, LISTENING, FINISHING }
