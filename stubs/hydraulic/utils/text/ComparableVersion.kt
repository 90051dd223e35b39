// Stand-in for the maker's utilities: version strings ordered as people expect ("10.14" < "10.14.1" < "11" = "11.0", "2.0-beta" < "2.0").
package hydraulic.utils.text

import java.math.BigInteger

/**
 * A version that compares by its parts. The string is split at '.', '-', '_', '+' and wherever digits meet letters.
 * Numbers compare numerically; trailing zeros don't count ("11" = "11.0.0"). A word after the numbers marks a
 * pre-release when it is a known qualifier (ea, dev, alpha/a, beta/b, milestone/m, rc/cr/pre/preview, snapshot, in
 * that order), so "2.0-rc1" < "2.0"; "ga", "final" and "release" mean the release itself; other words come after the
 * release ("2.0-sp1" > "2.0"), in alphabetical order. A number beats a word in the same place ("2.0.1" > "2.0-beta").
 * Equality and hash code follow the ordering; [toString] gives the original text.
 */
class ComparableVersion(private val version: String) : Comparable<ComparableVersion> {
    private val parts: List<Any> = parse(version)

    override fun compareTo(other: ComparableVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val c = compareParts(parts.getOrNull(i), other.parts.getOrNull(i))
            if (c != 0) return c
        }
        return 0
    }

    override fun equals(other: Any?) = other is ComparableVersion && compareTo(other) == 0
    override fun hashCode() = parts.hashCode()
    override fun toString() = version

    private companion object {
        val qualifiers = mapOf(
            "ea" to 0, "dev" to 0, "alpha" to 1, "a" to 1, "beta" to 2, "b" to 2, "milestone" to 3, "m" to 3,
            "rc" to 4, "cr" to 4, "pre" to 4, "preview" to 4, "snapshot" to 5, "ga" to 6, "final" to 6, "release" to 6,
        )
        const val RELEASE = 6
        val tokens = Regex("\\d+|[^\\d.\\-_+]+")

        // Numbers become BigIntegers, words lower-case strings; "release" words become 0, and trailing zeros go.
        fun parse(s: String): List<Any> {
            val parts: MutableList<Any> = tokens.findAll(s.trim().lowercase()).map { m ->
                val t = m.value
                if (t[0].isDigit()) t.toBigInteger() else if (qualifiers[t] == RELEASE) BigInteger.ZERO else t
            }.toMutableList()
            while (parts.lastOrNull() == BigInteger.ZERO) parts.removeAt(parts.size - 1)
            return parts
        }

        // A missing part stands for the release: like 0 against a number, between pre-release and other words.
        fun compareParts(a: Any?, b: Any?): Int = when {
            a == null && b == null -> 0
            a == null -> -compareParts(b, null)
            a is BigInteger -> when (b) {
                null -> a.signum()
                is BigInteger -> a.compareTo(b)
                else -> 1
            }
            else -> when (b) {
                null -> rank(a as String).compareTo(RELEASE)
                is BigInteger -> -1
                else -> rank(a as String).compareTo(rank(b as String)).takeIf { it != 0 } ?: a.compareTo(b)
            }
        }

        // Known qualifiers by their order; other words rank after the release.
        fun rank(word: String): Int = qualifiers[word] ?: (RELEASE + 1)
    }
}
