/*
 * Shows the arming command's text and pushes the next home refresh ten seconds out.
 */
package home.garrizo

internal suspend fun TvActivity.confirmArmingNotice(arm: Boolean, target: String) {
    notice.text = engine.tvArmingCommand(arm, target)
    nextHomeRefresh = System.currentTimeMillis() + 10_000
}
