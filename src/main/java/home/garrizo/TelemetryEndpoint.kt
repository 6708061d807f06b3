/*
 * Holds the base URL for telemetry requests as a compile-time constant.
 */
package home.garrizo

object TelemetryEndpoint {
    const val BASE = "http://192.168.20.3:8080/"
}
