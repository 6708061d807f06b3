/*
 * An immutable snapshot of telemetry status, where text fields read "Never" or "None" until they
 * are set.
 */
package home.garrizo

data class TelemetryState(val enabled: Boolean = false, val pending: Int = 0, val lastUpload: String = "Never", val error: String = "None", val session: String = "None", val dropped: Long = 0, val lastAttempt: String = "Never", val lastFailure: String = "Never", val uploaderTick: String = "Never")
