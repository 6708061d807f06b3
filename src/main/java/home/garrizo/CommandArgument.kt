package home.garrizo

/** Typed slot accepted by a command, optionally limited to a set of choices. */
data class CommandArgument(
    val name: String,
    val required: Boolean = false,
    val type: String = "string",
    val choices: Set<String> = emptySet(),
)
