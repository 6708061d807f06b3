/*
 * Gives the local member, its private key, and a trust check.
 */
package home.garrizo

import java.security.PrivateKey

interface Identity {
    val self: Member
    val privateKey: PrivateKey
    fun trusted(member: Member): Boolean
}
