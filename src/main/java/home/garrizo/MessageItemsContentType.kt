package home.garrizo


/**
 * Turns a per-item content-type function into an index lookup: index i yields
 * contentType(items[i]).
 */
class MessageItemsContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
): Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    return contentType.invoke(items[index])
  }
}
