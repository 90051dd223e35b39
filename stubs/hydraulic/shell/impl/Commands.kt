// Stand-in for the maker's shell library: splits a command line into words and output redirections.
package hydraulic.shell.impl

/** A word of a command line; [quoted] words are neither redirections nor globs. */
internal class Word(val text: String, val quoted: Boolean)

/**
 * Splits [line] at unquoted white space. Single quotes keep everything literally, double quotes allow `\"`, `\\`
 * and `\$` escapes, a backslash outside quotes escapes the next character.
 */
internal fun tokenize(line: String): List<Word> {
    val words = ArrayList<Word>()
    val sb = StringBuilder()
    var inWord = false
    var quoted = false
    var i = 0
    while (i < line.length) {
        val c = line[i]
        when {
            c == '\'' -> {
                val end = line.indexOf('\'', i + 1)
                require(end >= 0) { "Unterminated quote in command: $line" }
                sb.append(line, i + 1, end)
                i = end
                inWord = true; quoted = true
            }
            c == '"' -> {
                i++
                while (i < line.length && line[i] != '"') {
                    if (line[i] == '\\' && i + 1 < line.length && line[i + 1] in "\"\\$`") i++
                    sb.append(line[i])
                    i++
                }
                require(i < line.length) { "Unterminated quote in command: $line" }
                inWord = true; quoted = true
            }
            c == '\\' && i + 1 < line.length -> { sb.append(line[i + 1]); i++; inWord = true; quoted = true }
            c.isWhitespace() -> if (inWord) {
                words += Word(sb.toString(), quoted)
                sb.clear(); inWord = false; quoted = false
            }
            else -> { sb.append(c); inWord = true }
        }
        i++
    }
    if (inWord) words += Word(sb.toString(), quoted)
    return words
}

/** An output redirection: `>target` for standard output, `2>target` for standard error. */
internal class Redirect(val stderr: Boolean, val target: String)

private val redirectRegex = Regex("^(2?)>(.+)$")

internal fun parseRedirect(word: Word): Redirect? =
    if (word.quoted) null else redirectRegex.matchEntire(word.text)?.let { Redirect(it.groupValues[1] == "2", it.groupValues[2]) }

/** Quotes [s] for a POSIX shell. */
internal fun shellQuote(s: String) = "'" + s.replace("'", "'\\''") + "'"
