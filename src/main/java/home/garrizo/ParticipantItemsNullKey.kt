/*
 * Maps any item, including null, to null and keeps no state.
 */
package home.garrizo

import kotlin.jvm.functions.Function1

object ParticipantItemsNullKey: Function1<Any?, Nothing?> {
  override operator fun invoke(p1: Any?): Nothing? = null
}
