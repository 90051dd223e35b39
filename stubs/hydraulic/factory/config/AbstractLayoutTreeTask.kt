// Stand-in for the maker's build framework: a cached tree task that lays out files imported from inputs (paths, globs, archives, URLs).
package hydraulic.factory.config

import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.shell.impl.Archives
import hydraulic.shell.impl.Globs
import hydraulic.utils.error.UserError
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.Base64

/**
 * Subclasses say what to import in [calculateImports] (called once, when first needed), by [importFromInputDefinitions]
 * and [importURL]. Building copies each import into the tree in order, later files replacing earlier ones. The cache
 * key lists the imports with the sizes and times of the local files they match; downloads are cached by URL.
 */
abstract class AbstractLayoutTreeTask(build: BuildContext, version: Int) : CachedTreeTask(build, version) {
    /** Whether building fails when the imports produce no files. */
    var zeroImportsAreAnError = true

    protected abstract fun calculateImports()

    private class Import(val definition: InputDefinition, val allowInsecureHTTP: Boolean)

    private val pending = ArrayList<Import>()

    private val imports: List<Import> by lazy {
        calculateImports()
        pending.toList()
    }

    fun importFromInputDefinitions(definitions: List<InputDefinition>) {
        definitions.forEach { pending += Import(it, false) }
    }

    /** Imports what [uri] points at; plain http is refused unless [allowInsecureHTTP]. */
    fun importURL(uri: URI, allowInsecureHTTP: Boolean = false, remap: List<String> = listOf()) {
        pending += Import(InputDefinition(uri.toString(), remap = remap), allowInsecureHTTP)
    }

    fun hasImports(): Boolean = imports.isNotEmpty()

    /** A local file an import reads, and whether a glob found it. */
    private class LocalSource(val path: Path, val fromGlob: Boolean)

    private fun localSources(definition: InputDefinition): List<LocalSource> {
        val path = if (definition.baseDirectory != null) definition.localPath(definition.baseDirectory)
            else buildContext.resolvePath(this, definition.localPath(java.nio.file.Paths.get("")).toString()).path
        if (Globs.hasGlobChars(path.toString())) {
            val matches = InputDefinition.expandGlob(path)
            if (matches.isEmpty()) throw UserError("No files match the input ${definition.from} (looked for $path)")
            return matches.map { LocalSource(it, true) }
        }
        if (!Files.exists(path)) throw UserError("The input ${definition.from} doesn't exist (looked for $path)")
        return listOf(LocalSource(path, false))
    }

    private fun describe(path: Path): String {
        if (!Files.isDirectory(path)) return "${Files.size(path)} bytes, modified ${Files.getLastModifiedTime(path)}"
        var count = 0
        var bytes = 0L
        var newest = 0L
        Files.walk(path).use { s ->
            s.forEach {
                count++
                if (Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS)) bytes += Files.size(it)
                newest = maxOf(newest, Files.getLastModifiedTime(it, LinkOption.NOFOLLOW_LINKS).toMillis())
            }
        }
        return "$count entries, $bytes bytes, newest modified at $newest"
    }

    override fun getCacheKey(): String = buildString {
        appendLine("Layout tree with ${imports.size} import(s)")
        for (import in imports) {
            appendLine("- ${import.definition}")
            if (!import.definition.isRemote) for (source in localSources(import.definition)) appendLine("  - ${source.path}: ${describe(source.path)}")
        }
    }

    override fun build(shell: Shell) {
        var files = 0
        for (import in imports) {
            val definition = import.definition
            progressTask("Importing ${definition.from}") {
                files += if (definition.isRemote) importRemote(shell, import) else localSources(definition).sumOf { importLocal(shell, definition, it.path, it.fromGlob) }
            }
        }
        if (files == 0 && zeroImportsAreAnError)
            throw UserError("No files were imported for ${taskDisplayName}. Check the inputs in your config.")
    }

    private fun destinationDirectory(shell: Shell, definition: InputDefinition): Path =
        shell.dir().resolve(definition.to?.trim('/') ?: "").normalize()

    private fun importLocal(shell: Shell, definition: InputDefinition, source: Path, fromGlob: Boolean): Int {
        val remap = if (definition.remap.isEmpty()) null else RemapSpec(*definition.remap.toTypedArray())
        val destination = destinationDirectory(shell, definition)
        if (Files.isDirectory(source)) {
            val target = if (fromGlob) destination.resolve(source.fileName.toString()) else destination
            shell.copyOptions.remapSpec = remap
            try {
                shell.cp(source, target)
            } finally {
                shell.copyOptions.remapSpec = null
            }
            return Files.walk(source).use { s -> s.filter { !Files.isDirectory(it) }.count().toInt() }
        }
        if (definition.extract && Archives.typeOf(source.fileName.toString()) != null)
            return Archives.extract(source, destination, true, definition.stripLevels, remap)
        val renamed = definition.to != null && !fromGlob && !definition.to.endsWith("/") && definition.to.trim('/').isNotEmpty()
        val relative = if (renamed) definition.to!!.trim('/') else source.fileName.toString()
        val mapped = if (renamed || remap == null) relative else remap.map(relative) ?: return 0
        val target = if (renamed) shell.dir().resolve(mapped) else destination.resolve(mapped)
        shell.cp(source, target)
        return 1
    }

    private fun importRemote(shell: Shell, import: Import): Int {
        val definition = import.definition
        val uri = URI(definition.from)
        when (uri.scheme.lowercase()) {
            "data" -> {
                val spec = definition.from.substringAfter(':')
                val meta = spec.substringBefore(',')
                val payload = spec.substringAfter(',', "")
                val bytes = if (meta.endsWith(";base64")) Base64.getDecoder().decode(payload) else URLDecoder.decode(payload, Charsets.UTF_8).toByteArray()
                shell.write(shell.dir().resolve(definition.to?.trim('/')?.ifEmpty { null } ?: "data"), bytes)
                return 1
            }
            "http" -> if (!import.allowInsecureHTTP) throw UserError("The input $uri must use https, not http.")
            "https" -> {}
            else -> throw UserError("Don't know how to import $uri: only file:, http:, https: and data: URLs are supported.")
        }
        val entry = cache.get("Download of $uri") { directory ->
            Shell.at(directory).use { it.trackProgressWith(progressTracker); it.wget(uri) }
        }
        val downloaded = entry.use { Files.list(it.directory).use { s -> s.toList() }.single() }
        return importLocal(shell, definition, downloaded, false)
    }
}
