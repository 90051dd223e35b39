// Stand-in for the maker's Kotlin text utilities: hex strings, shell-style brace expansion and splitting a command line at unquoted spaces.
package hydraulic.kotlin.utils.text

/** The bytes in lower-case hexadecimal, two digits each, with nothing between them. */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

/**
 * Expands braces as a shell does: each `{a,b,…}` group gives one string per alternative, alternatives may be empty or
 * hold groups of their own, and the leftmost group varies slowest. "app-{a,b}.png" gives "app-a.png" and
 * "app-b.png"; "LICEN{S,C}E{,.md}" gives four names. Braces with no comma inside, or without a partner, are kept as
 * they are.
 */
fun braceExpand(pattern: String): List<String> {
    for (open in pattern.indices) {
        if (pattern[open] != '{') continue
        // Find the partner of this brace and the commas at its own level.
        var depth = 0
        val commas = ArrayList<Int>()
        var close = -1
        for (i in open + 1 until pattern.length) {
            when (pattern[i]) {
                '{' -> depth++
                '}' -> if (depth == 0) { close = i; break } else depth--
                ',' -> if (depth == 0) commas += i
            }
        }
        if (close < 0 || commas.isEmpty()) continue
        val head = pattern.substring(0, open)
        val tail = pattern.substring(close + 1)
        val bounds = listOf(open) + commas + close
        return bounds.zipWithNext { from, to -> pattern.substring(from + 1, to) }
            .flatMap { alternative -> braceExpand(head + alternative + tail) }
    }
    return listOf(pattern)
}

/**
 * Splits a command line into words at spaces and tabs outside quotes. Single or double quotes group text, spaces
 * included, and are removed. Each word comes with whether any part of it was quoted.
 */
fun String.splitQuoted(): List<Pair<String, Boolean>> {
    val words = ArrayList<Pair<String, Boolean>>()
    val word = StringBuilder()
    var inWord = false
    var quoted = false
    var quote: Char? = null
    for (c in this) {
        when {
            quote != null -> if (c == quote) quote = null else word.append(c)
            c == '\'' || c == '"' -> { quote = c; quoted = true; inWord = true }
            c == ' ' || c == '\t' -> if (inWord) {
                words += word.toString() to quoted
                word.clear(); inWord = false; quoted = false
            }
            else -> { word.append(c); inWord = true }
        }
    }
    require(quote == null) { "Unterminated $quote quote in: $this" }
    if (inWord) words += word.toString() to quoted
    return words
}
