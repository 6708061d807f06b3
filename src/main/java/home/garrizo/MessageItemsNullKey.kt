package home.garrizo


/**
 * Maps any item, including null, to null and keeps no state.
 */
object MessageItemsNullKey: Function1<Any?, Nothing?> {
  override operator fun invoke(p1: Any?): Nothing? = null
}
