// Stand-in for the maker's shell library: glob patterns (*, **, ?, [...], {a,b}) matched against '/'-separated paths.
package hydraulic.shell.impl

internal object Globs {
    fun hasGlobChars(s: String) = s.any { it == '*' || it == '?' || it == '[' || it == '{' }

    /** `*` and `?` stay within one path segment, `**` crosses segments and `**` followed by a slash also matches no directory. */
    fun toRegex(glob: String): Regex {
        val sb = StringBuilder()
        var i = 0
        var braces = 0
        while (i < glob.length) {
            val c = glob[i]
            when {
                glob.startsWith("**/", i) -> { sb.append("(?:.*/)?"); i += 3; continue }
                glob.startsWith("**", i) -> { sb.append(".*"); i += 2; continue }
                c == '*' -> sb.append("[^/]*")
                c == '?' -> sb.append("[^/]")
                c == '{' -> { sb.append("(?:"); braces++ }
                c == '}' && braces > 0 -> { sb.append(")"); braces-- }
                c == ',' && braces > 0 -> sb.append("|")
                c == '[' && glob.indexOf(']', i + 2) > 0 -> {
                    val end = glob.indexOf(']', i + 2)
                    val cls = glob.substring(i + 1, end).let { if (it.startsWith("!")) "^" + it.drop(1) else it }
                    sb.append('[').append(cls.replace("\\", "\\\\").replace("[", "\\[")).append(']')
                    i = end + 1
                    continue
                }
                c == '\\' && i + 1 < glob.length -> { sb.append(quote(glob[i + 1])); i += 2; continue }
                else -> sb.append(quote(c))
            }
            i++
        }
        return Regex(sb.toString())
    }

    private fun quote(c: Char) = if (c.isLetterOrDigit() || c == '/' || c == '_' || c == ' ') c.toString() else "\\" + c
}
