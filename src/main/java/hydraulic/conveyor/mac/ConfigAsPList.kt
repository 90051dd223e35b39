/*
 * Produces the XML text by writing a fixed prolog and plist wrapper, then walking the value tree
 * recursively with render, which appends every element to one shared StringBuilder. Each element's
 * padding is the per-level indent string repeated by its nesting depth, and escape is applied to
 * keys and ordinary string text.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

/**
 * Renders a config object as an Apple XML property list (Info.plist, entitlements, CodeResources).
 *
 * Objects become `<dict>` with their keys sorted, lists `<array>`, booleans `<true/>`/`<false/>`, whole numbers
 * `<integer>`, other numbers `<real>`, and strings `<string>`, except that a string starting with `data:` is the
 * base64 of a `<data>` element. Null values are left out. [indent] is the number of spaces per nesting level.
 */
object ConfigAsPList {
    fun asApplePList(obj: ConfigObject, indent: Int): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
        sb.append("<plist version=\"1.0\">\n")
        // The root starts at level 0, so its dict lines up with the plist tag; an indent of 2
        // becomes a two-space unit repeated once per level.
        render(sb, obj, 0, " ".repeat(indent))
        sb.append("</plist>\n")
        return sb.toString()
    }

    private fun render(sb: StringBuilder, value: ConfigValue, level: Int, indent: String) {
        val pad = indent.repeat(level)
        when (value.valueType()) {
            ConfigValueType.OBJECT -> {
                // Nulls are dropped before the empty check, so an object whose values are all null
                // renders as an empty dict; sorting by key makes the output independent of the
                // config's map order.
                val entries = (value as ConfigObject).entries
                    .filter { it.value.valueType() != ConfigValueType.NULL }
                    .sortedBy { it.key }
                if (entries.isEmpty()) {
                    sb.append(pad).append("<dict/>\n")
                } else {
                    sb.append(pad).append("<dict>\n")
                    for ((key, child) in entries) {
                        // The key sits one unit deeper than its dict, the same padding its value
                        // gets when rendered at level + 1.
                        sb.append(pad).append(indent).append("<key>").append(escape(key)).append("</key>\n")
                        render(sb, child, level + 1, indent)
                    }
                    sb.append(pad).append("</dict>\n")
                }
            }
            ConfigValueType.LIST -> {
                val items = (value as ConfigList).filter { it.valueType() != ConfigValueType.NULL }
                if (items.isEmpty()) {
                    sb.append(pad).append("<array/>\n")
                } else {
                    sb.append(pad).append("<array>\n")
                    for (item in items) render(sb, item, level + 1, indent)
                    sb.append(pad).append("</array>\n")
                }
            }
            ConfigValueType.BOOLEAN -> sb.append(pad).append(if (value.unwrapped() as Boolean) "<true/>" else "<false/>").append('\n')
            ConfigValueType.NUMBER -> when (val n = value.unwrapped() as Number) {
                is Int, is Long, is Short, is Byte -> sb.append(pad).append("<integer>").append(n).append("</integer>\n")
                else -> {
                    val d = n.toDouble()
                    // Whole values below 1e15 in magnitude go through toLong, so 3.0 becomes 3 and
                    // 1.0E7 becomes 10000000; fractional, huge, infinite or NaN values keep
                    // Double.toString's form, such as 2.5.
                    val text = if (d == Math.rint(d) && !d.isInfinite() && Math.abs(d) < 1e15) d.toLong().toString() else d.toString()
                    sb.append(pad).append("<real>").append(text).append("</real>\n")
                }
            }
            ConfigValueType.STRING -> {
                val s = value.unwrapped() as String
                if (s.startsWith("data:"))
                    // The payload after the prefix is written without escaping, so it has to be
                    // base64 text already.
                    sb.append(pad).append("<data>").append(s.removePrefix("data:")).append("</data>\n")
                else
                    sb.append(pad).append("<string>").append(escape(s)).append("</string>\n")
            }
            // Both null cases write nothing; nulls inside objects and lists are already filtered
            // out above.
            ConfigValueType.NULL, null -> {}
        }
    }

    /**
     * The ampersand is replaced first so that the entities added by the later replacements aren't
     * escaped again.
     */
    private fun escape(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}

/** [ConfigAsPList.asApplePList]. */
fun asApplePList(obj: ConfigObject, indent: Int): String = ConfigAsPList.asApplePList(obj, indent)
