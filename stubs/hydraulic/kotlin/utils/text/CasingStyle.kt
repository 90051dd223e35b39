// Stand-in for the maker's Kotlin text utilities: naming styles (camelCase, PascalCase, kebab-case, snake_case, Title Case) and conversion between them.
package hydraulic.kotlin.utils.text

/** A way of writing a name made of several words. [match] tells whether a text is written this way. */
enum class CasingStyle(private val pattern: Regex) {
    CAMEL_CASE(Regex("[a-z][a-zA-Z0-9]*")),
    PASCAL_CASE(Regex("[A-Z][a-zA-Z0-9]*")),
    KEBAB_CASE(Regex("[a-z0-9]+(-[a-z0-9]+)*")),
    SNAKE_CASE(Regex("[a-z0-9]+(_[a-z0-9]+)*")),
    /** Words that each start with a capital letter or digit, separated by single spaces: "My Cool App". */
    NATURAL_TITLE_CASE(Regex("[A-Z0-9][a-zA-Z0-9]*( [A-Z0-9][a-zA-Z0-9]*)*"));

    fun match(text: String): Boolean = pattern.matches(text)
}

// A word starts at a capital that follows a lower-case letter or digit, or at the last capital of an acronym
// that is followed by a lower-case letter: "baseURLPath" is base, URL, Path.
private val humpBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")

/** The words of this text, read as written in [style]; the words keep their case and empty ones are dropped. */
fun String.splitByStyle(style: CasingStyle): List<String> = when (style) {
    CasingStyle.CAMEL_CASE, CasingStyle.PASCAL_CASE -> split(humpBoundary)
    CasingStyle.KEBAB_CASE -> split('-')
    CasingStyle.SNAKE_CASE -> split('_')
    CasingStyle.NATURAL_TITLE_CASE -> split(' ')
}.filter { it.isNotEmpty() }

/**
 * Joins words in [style]. Kebab and snake case are lower case; Pascal and Title Case capitalise each word's first
 * letter and keep the rest as it is ("URL" stays "URL"); camel case is the same but with the first word in lower case.
 */
fun Iterable<String>.joinWithCasingStyle(style: CasingStyle): String {
    fun String.capitalised() = replaceFirstChar { it.uppercaseChar() }
    return when (style) {
        CasingStyle.KEBAB_CASE -> joinToString("-") { it.lowercase() }
        CasingStyle.SNAKE_CASE -> joinToString("_") { it.lowercase() }
        CasingStyle.PASCAL_CASE -> joinToString("") { it.capitalised() }
        CasingStyle.NATURAL_TITLE_CASE -> joinToString(" ") { it.capitalised() }
        CasingStyle.CAMEL_CASE -> withIndex().joinToString("") { (i, word) ->
            when {
                i > 0 -> word.capitalised()
                word.none { it.isLowerCase() } -> word.lowercase()
                else -> word.replaceFirstChar { it.lowercaseChar() }
            }
        }
    }
}

/**
 * Rewrites this name in [style], working out which style it is written in first: "exeInstallerBasename" becomes
 * "exe-installer-basename" in kebab case and "baseURL" becomes "base-url". Throws [IllegalArgumentException] if the
 * name is in none of the styles (as with "my.app" or "my app").
 */
fun String.toCasingStyle(style: CasingStyle): String {
    val from = CasingStyle.entries.firstOrNull { it.match(this) }
        ?: throw IllegalArgumentException("'$this' is not written in camelCase, PascalCase, kebab-case, snake_case or Title Case")
    return splitByStyle(from).joinWithCasingStyle(style)
}
