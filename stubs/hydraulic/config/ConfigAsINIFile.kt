// Stand-in for the maker's config library: a config rendered as an INI file (such as a freedesktop .desktop file).
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

/**
 * Renders the objects of [config] named in [sections] as `[section]` blocks of `key=value` lines, in that order, with
 * the keys of each section sorted. Lists become `a;b;` as freedesktop files write them. If [includeOtherSections],
 * the config's other objects follow, sorted by name. [header], if given, is written first as `#` comment lines.
 * The file name is [fileName] if given, else the config's `file-name` key.
 */
class ConfigAsINIFile(
    private val config: Config,
    private val sections: List<String>,
    fileName: String? = null,
    private val includeOtherSections: Boolean = false,
    private val header: String? = null,
) {
    val fileName: String = fileName ?: (if (config.hasPath("file-name")) config.getString("file-name")
        else throw ConfigException.Missing(config.origin(), "file-name"))

    val content: String
        get() = buildString {
            header?.lines()?.forEach { appendLine("# $it") }
            val others = if (!includeOtherSections) listOf() else
                config.root().filter { (k, v) -> k !in sections && v.valueType() == ConfigValueType.OBJECT }.keys.sorted()
            for (name in sections + others) {
                val section = config.root()[name] as? ConfigObject ?: continue
                if (isNotEmpty()) appendLine()
                appendLine("[$name]")
                for (key in section.keys.sorted()) {
                    val value = section[key] ?: continue
                    if (value.valueType() == ConfigValueType.NULL) continue
                    appendLine("$key=${render(value)}")
                }
            }
        }

    private fun render(value: ConfigValue): String = when (value.valueType()) {
        ConfigValueType.LIST -> (value.unwrapped() as List<*>).joinToString("") { "$it;" }
        ConfigValueType.OBJECT -> throw ConfigException.WrongType(value.origin(), "An INI file value can't be an object")
        else -> value.unwrapped().toString().replace("\n", "\\n")
    }
}
