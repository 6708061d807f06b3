/*
 * Describes a discovered endpoint by name, host and port, with home and invite defaulting to
 * empty.
 */
package home.garrizo

data class Found(val name: String, val host: String, val port: Int, val home: String = "", val invite: String = "")
