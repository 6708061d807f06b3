/*
 * Reports how the app is distributed and whether updates apply. website is fixed to true and play
 * to false. Because website alone already satisfies both checks, updates and configured are always
 * true.
 */
package home.garrizo

object Distribution {
    /**
     * LAN updates from the release experience only matter when website is false.
     */
    val updates get() = website || ReleaseExperience.current.lanUpdates

    /** True when the website build has an update manifest URL and a signing public key. */
    val configured get() = website && "https://updates.example/app/latest.json".isNotBlank() &&
        "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA6sxRsKUyQK7xZRdbKpYvuaq9fpFvsGeyWs1wF74RxWWO3yWyM54a9jZL4vgNPLlrwkZP5+AI0gfrCMNu4REF+/qsV47LdgFOHtSzZeF8XSj0Gqy8l/WnOVCncdummBlEjmDnqZWMmmqu1WuVDoLF7/aA/B3DBcYo1lATnGdnKiyXk4CFfs08jXt0So4wM4ITnGXTPB8YIv1Cw56JXWSq+bZuj9H09I+jNa1/vpSml5ZfhiOPBAqhcAJgCyWCpILV52TB216Y8iI8Ae+cwkg/cZ+bE4qhczJvLJ6xMWTjAfDgkj9c6R7niZnSsK344L8Rtv25pFO8Ps8pe4hj1ANL6M4GNgIq5ccBYbSkT8KxkRvhMvJYQqWieyzvXrZtFzk/NNsOhyPHg2eawLy9Nn6aICtZhzAja6mPdgmdbQtxDSDLd0ZXNC1eGy/OF60k4gJxnLD7EfkgKzp5JP0SpAwcifzSpOgIwY8t8XUdizdMFFEnebB2G8MSrk8IOfAlaQLpAgMBAAE=".isNotBlank()

    val website get() = true

    val play get() = false
}
