/*
 * One arming request: arm (true) or disarm, and its target ("self", "all", or a station's id or
 * name).
 */
package home.garrizo

data class ArmCommand(val armed: Boolean, val target: String)
