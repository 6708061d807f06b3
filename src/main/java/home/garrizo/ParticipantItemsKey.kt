/*
 * Turns an item key function into an index lookup: index i yields key(items[i]).
 */
package home.garrizo


class ParticipantItemsKey(
  private val key: Function1<Any?, Any?>,
  private val items: List<Any?>,
): Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    return key.invoke(items[index])
  }
}
