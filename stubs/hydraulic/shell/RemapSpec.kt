// Stand-in for the maker's shell library: rules that rename or leave out files while a tree is copied or unpacked.
package hydraulic.shell

import hydraulic.shell.impl.Globs

// Rules applied in order to each file's path relative to the root being copied; the first rule that matches decides:
// - `-GLOB` leaves matching files out;
// - `GLOB -> DEST` moves them: `dir/** -> to` keeps the part under `dir`, a DEST ending in a slash keeps the file name,
//   otherwise DEST is the new path;
// - `GLOB` keeps them as they are.
// Files that no rule matches are kept as they are.
class RemapSpec(vararg rules: String) {
    private class Rule(val text: String, val exclude: Boolean, val from: String, val to: String?) {
        val regex = Globs.toRegex(from)
    }

    private val rules: List<Rule> = rules.map { it.trim() }.filter { it.isNotEmpty() }.map { rule ->
        when {
            rule.startsWith("-") -> Rule(rule, true, rule.drop(1).trim(), null)
            "->" in rule -> Rule(rule, false, rule.substringBefore("->").trim(), rule.substringAfter("->").trim())
            else -> Rule(rule, false, rule, null)
        }
    }

    /** Where [relativePath] goes, or null if it is left out. */
    fun map(relativePath: String): String? {
        for (rule in rules) {
            if (!rule.regex.matches(relativePath)) continue
            if (rule.exclude) return null
            val to = rule.to?.trim('/')?.let { if (it == ".") "" else it } ?: return relativePath
            val base = rule.from.removeSuffix("/**")
            val joined = when {
                rule.from.endsWith("/**") && !Globs.hasGlobChars(base) -> listOf(to, relativePath.removePrefix("$base/"))
                rule.to!!.endsWith("/") || to.isEmpty() -> listOf(to, relativePath.substringAfterLast('/'))
                else -> listOf(to)
            }
            return joined.filter { it.isNotEmpty() }.joinToString("/")
        }
        return relativePath
    }

    override fun toString() = rules.joinToString(", ") { it.text }
}
