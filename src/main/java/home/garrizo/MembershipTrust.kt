/*
 * Lists the outcomes of membership evaluation, from registry trust to rejection.
 */
package home.garrizo

enum class MembershipTrust { REGISTRY, LEGACY_SIGNED, LEGACY_PINNED, REJECTED }
