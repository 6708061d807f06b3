/*
 * Passes the enabled flag and personal value to the engine's automatic arming configuration.
 */
package home.garrizo

private class AutoArmingConfig(private val engine: Engine, private val enabled: Boolean, private val personal: String) {
    suspend operator fun invoke() { engine.arming.autoConfig(enabled, personal) }
}
