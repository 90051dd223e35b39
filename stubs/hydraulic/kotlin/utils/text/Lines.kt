// Stand-in for the maker's Kotlin text utilities: splitting text into lines, joining lines, and bulleted lists.
package hydraulic.kotlin.utils.text

/** The lines of this text, split at \n, \r\n or \r (a final line break leaves an empty last line). */
fun String.splitToLineList(): List<String> = lines()

/** The lines of this text, lazily; see [splitToLineList]. */
fun String.splitToLineSequence(): Sequence<String> = lineSequence()

/** Joins the items (through [transform] if given) one a line, with no line break after the last unless [postfix] adds one. */
fun <T> Iterable<T>.joinToLines(separator: CharSequence = "\n", postfix: CharSequence = "", transform: ((T) -> CharSequence)? = null): String =
    joinToString(separator, postfix = postfix, transform = transform)

/** As [Iterable.joinToLines], for a sequence. */
fun <T> Sequence<T>.joinToLines(transform: ((T) -> CharSequence)? = null): String =
    joinToString("\n", transform = transform)

/**
 * One line per item, each starting with [prefix] ("• " unless given, e.g. "1. " for a Markdown list). The further lines
 * of an item that spans several are indented to line up after the prefix.
 */
fun <T> Iterable<T>.bulletedList(prefix: String = "• ", transform: (T) -> CharSequence = { it.toString() }): String {
    val indent = "\n" + " ".repeat(prefix.length)
    return joinToString("\n") { prefix + transform(it).toString().replace(Regex("\r?\n"), indent) }
}
