/*
 * Orders messages newest first by comparing b's creation time against a's.
 */
package home.garrizo

private class MessagesByCreatedDescending : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = compareValues(b.created, a.created)
}
