/*
 * Holds fixed share text and a build check combining package, channel, debug flag, split status
 * and version shape.
 */
package home.garrizo

/** True only for a non-debug, non-split website build of the release package with a plain x.y.z version. */
internal object AppSharePolicy {
    const val DOWNLOAD_URL = "https://downloads.example/app/"
    const val LINK_TEXT = "Try Garrizo Home for calls, intercom and messages over home Wi-Fi. $DOWNLOAD_URL"

    /**
     * The version must match three dot-separated digit groups, so 1.2.3 passes but 1.2.3-beta
     * fails.
     */
    fun offline(packageName: String, channel: String, debug: Boolean, version: String, split: Boolean) =
        packageName == "home.garrizo.app" && channel == "website" && !debug && version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")) && !split
}
