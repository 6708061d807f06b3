package home.garrizo

import kotlin.jvm.functions.Function1

/**
 * Maps any item, including null, to null and keeps no state.
 */
object MessageItemsNullKey: Function1<Any?, Nothing?> {
  override operator fun invoke(p1: Any?): Nothing? = null
}
