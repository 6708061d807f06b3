/*
 * Passes the enabled flag and personal value to the engine's automatic arming configuration.
 */
package home.garrizo

internal class AutoArmingConfig(private val engine: Engine, private val enabled: Boolean, private val personal: String) {
    suspend operator fun invoke() { engine.arming.autoConfig(enabled, personal) }
}
