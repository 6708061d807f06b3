/*
 * Maps any item, including null, to null and keeps no state.
 */
package home.garrizo


object ParticipantItemsNullKey: Function1<Any?, Nothing?> {
  override operator fun invoke(p1: Any?): Nothing? = null
}
