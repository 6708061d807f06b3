/*
 * Turns a spoken deletion request into a ScheduleDelete, then resolves its query against saved
 * labels to indices. parse strips politeness and trailing punctuation, and tries a "verb kind
 * query" form before a "verb name kind" form. choose takes every label, the first, exact matches
 * or substring matches, and throws unless that leaves exactly one.
 */
package home.garrizo

object ScheduleDeletion {
    fun parse(input: String): ScheduleDelete? {
        // "Could you please cancel my timer!" becomes "cancel my timer".
        val cleaned = input.trim().trimEnd('.', '!', '?').lowercase()
            .replaceFirst(Regex("^(?:please |(?:can|could|would) you (?:please )?)"), "")
        // The result for "delete all my reminders" is kind "reminder", an empty query and all
        // true.
        Regex("^(?:delete|remove|cancel) ((?:(?:all|every|my|the) )*)(timer|reminder|appointment)s?(?: (.+))?$")
            .matchEntire(cleaned)?.let { match ->
                val query = match.groupValues[3].removePrefix("to ").removePrefix("about ").trim()
                val scope = match.groupValues[1].split(" ")
                return ScheduleDelete(
                    kind = match.groupValues[2],
                    query = query,
                    all = scope.any { it == "all" || it == "every" },
                )
            }
        // This runs only when the kind is last, so "remove the dentist appointment" gives query
        // "dentist".
        Regex("^(?:delete|remove|cancel) (?:my |the )?(.+?) (timer|reminder|appointment)$")
            .matchEntire(cleaned)?.let { match ->
                return ScheduleDelete(match.groupValues[2], match.groupValues[1], all = false)
            }
        return null
    }

    fun choose(labels: List<String>, query: String, all: Boolean): Set<Int> {
        if (labels.isEmpty()) return emptySet()
        if (all) return labels.indices.toSet()
        val needle = query.lowercase().trim()
        val matches = when {
            // "next" takes index 0, which assumes the labels arrive in order.
            needle == "next" -> listOf(0)
            needle.isBlank() -> labels.indices.toList()
            else -> {
                val exact = labels.indices.filter { labels[it].equals(needle, ignoreCase = true) }
                // Exact matches win, so "gym" picks "Gym" over "gym bag".
                if (exact.isNotEmpty()) exact else labels.indices.filter { labels[it].contains(needle, ignoreCase = true) }
            }
        }
        // A blank query matches every label, so it passes only with one saved item.
        require(matches.size == 1) {
            if (matches.isEmpty()) "No matching saved item. List your reminders or appointments first."
            else "More than one saved item matches. Say delete reminder or delete appointment followed by its name. " +
                "Saved items: ${labels.take(8).joinToString("; ")}"
        }
        return matches.toSet()
    }
}
