// Stand-in for the maker's build framework: one input of a layout tree as the config gives it (a file, glob, directory, archive or URL).
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.shell.impl.Globs
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.stream.Collectors

/**
 * Where files come from ([from]: a path or glob, relative to [baseDirectory] if known, or a file:, http(s): or data:
 * URL) and where they go in the tree ([to]: a directory, or the new name of a single file unless it ends with a slash).
 * Archives (zip, tar, tar.gz, tar.xz, tar.bz2) are unpacked when [extract] is set, dropping [stripLevels] leading
 * directories of each entry, or by default a single directory that holds everything. [remap] rules (see
 * [hydraulic.shell.RemapSpec]) rename or leave out files.
 *
 * In config: a string `"from"` or `"from -> to"`, or an object `{ from, to, remap = [...], extract = true|false|N }`.
 */
data class InputDefinition(
    val from: String,
    val to: String? = null,
    val remap: List<String> = listOf(),
    val extract: Boolean = true,
    val stripLevels: Int? = null,
    val baseDirectory: Path? = null,
) {
    /** Whether [from] is a URL other than a file: URL. */
    internal val isRemote: Boolean get() = urlScheme(from).let { it != null && it != "file" }

    /**
     * The URLs [from] stands for: itself if remote, else the file: URLs of the files a glob matches (the pattern itself
     * if it matches nothing) or of the path. Relative paths are resolved against [origin], else [baseDirectory], else
     * the current directory.
     */
    fun expandToURLs(origin: Path?): List<URI> {
        if (isRemote) return listOf(URI(from))
        val path = localPath(origin ?: baseDirectory ?: Paths.get("").toAbsolutePath())
        if (!Globs.hasGlobChars(path.toString())) return listOf(path.toUri())
        val matches = expandGlob(path)
        return if (matches.isEmpty()) listOf(URI("file", null, path.toString(), null)) else matches.map { it.toUri() }
    }

    internal fun localPath(base: Path): Path {
        val text = if (urlScheme(from) == "file") from.removePrefix("file:").replace(Regex("^//[^/]*"), "") else from
        return base.resolve(text).normalize()
    }

    companion object {
        private fun urlScheme(s: String): String? = Regex("^([a-zA-Z][a-zA-Z0-9+.-]+):").find(s)?.groupValues?.get(1)?.lowercase()

        /** The files matched by a path containing a glob, sorted. */
        internal fun expandGlob(pattern: Path): List<Path> {
            val segments = pattern.toString().replace('\\', '/').split('/')
            val first = segments.indexOfFirst { Globs.hasGlobChars(it) }
            val base = Paths.get(segments.take(first).joinToString("/").ifEmpty { "/" })
            if (!Files.isDirectory(base)) return listOf()
            val glob = segments.drop(first).joinToString("/")
            val regex = Globs.toRegex(glob)
            val depth = if ("**" in glob) Int.MAX_VALUE else segments.size - first
            return Files.walk(base, depth).use { s ->
                s.filter { it != base && regex.matches(base.relativize(it).joinToString("/")) }.collect(Collectors.toList())
            }.sorted()
        }

        private fun baseDirectoryOf(value: ConfigValue): Path? {
            val origin = value.origin() ?: return null
            origin.filename()?.let { return Paths.get(it).toAbsolutePath().parent }
            return origin.url()?.takeIf { it.protocol == "file" }?.let { Paths.get(it.toURI()).parent }
        }

        /** The definitions at [path] in [config]: a list of them, or one; none if the path is missing. */
        @JvmStatic
        fun fromConfig(path: String, config: Config): List<InputDefinition> {
            if (!config.hasPath(path)) return listOf()
            val value = config.getValue(path)
            return if (value.valueType() == ConfigValueType.LIST)
                (value.unwrapped() as List<*>).indices.mapNotNull { fromConfigValue(config.getList(path)[it]) }
            else listOfNotNull(fromConfigValue(value))
        }

        /** The definition a string or object gives; null for a null value or an empty string. */
        @JvmStatic
        fun fromConfigValue(value: ConfigValue): InputDefinition? {
            val base = baseDirectoryOf(value)
            return when (value.valueType()) {
                ConfigValueType.NULL -> null
                ConfigValueType.STRING -> {
                    val text = (value.unwrapped() as String).trim()
                    if (text.isEmpty()) null
                    else if ("->" in text) InputDefinition(text.substringBefore("->").trim(), text.substringAfter("->").trim(), baseDirectory = base)
                    else InputDefinition(text, baseDirectory = base)
                }
                ConfigValueType.OBJECT -> {
                    val obj = (value as ConfigObject).toConfig()
                    if (!obj.hasPath("from")) throw ConfigException.Missing(value.origin(), "from")
                    val remap = when {
                        !obj.hasPath("remap") -> listOf()
                        obj.getValue("remap").valueType() == ConfigValueType.LIST -> obj.getStringList("remap")
                        else -> listOf(obj.getString("remap"))
                    }
                    val extractValue = if (obj.hasPath("extract")) obj.getValue("extract") else null
                    val (extract, strip) = when (extractValue?.valueType()) {
                        null -> true to null
                        ConfigValueType.BOOLEAN -> (extractValue.unwrapped() as Boolean) to null
                        ConfigValueType.NUMBER -> true to obj.getInt("extract")
                        else -> throw ConfigException.WrongType(extractValue.origin(), "extract", "boolean or number", extractValue.valueType().name)
                    }
                    InputDefinition(obj.getString("from"), if (obj.hasPath("to")) obj.getString("to") else null, remap, extract, strip, base)
                }
                else -> throw ConfigException.WrongType(value.origin(), "inputs", "string or object", value.valueType().name)
            }
        }
    }
}
