package hydraulic.conveyor.tasks.electron

import hydraulic.diskcache.DiskCache
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.shell.Shell
import java.nio.file.Path
import kotlin.io.path.exists
import org.tinylog.kotlin.Logger

/**
 * Mini wrapper for `npx` (Node Package Execute) that runs packages installed under a given directory.
 */
class NPXRunner(dir: Path, private val installIfMissing: Boolean = true) {
    private val directory: Path = dir.toAbsolutePath()

    init {
        directory.verifyIsExistingDirectory()
        val packageJson = directory.resolve("package.json")
        if (!packageJson.exists()) {
            if (!installIfMissing) throw IllegalArgumentException("No 'package.json' found at $directory")
            // Initialize an empty JS app in the location.
            Shell.at(directory).use { shell ->
                shell.invoke("npm init -y --silent  >log:info")
                shell.touch("index.js")
            }
        }
    }

    private fun Shell.ensureInstalled(pkg: String) {
        val name = pkg.substringBeforeLast("@").ifBlank { pkg }
        val path = directory / "node_modules/$name/package.json"
        if (path.exists()) return
        if (!installIfMissing) throw IllegalArgumentException("Package '$name' not installed at $directory")
        invoke("npm --silent --prefix '$directory' i $pkg >log:info")
    }

    private fun packageName(cmd: String) =
        cmd.splitQuoted().first { (opt, _) -> '=' !in opt }.first

    /** Converts `npx xyz` to `npx --silent --prefix /location xyz`, installing the package first if needed. */
    fun Shell.npx(cmd: String): String {
        val pkg = packageName(cmd)
        ensureInstalled(pkg)
        // Uses the text after the scope, so "@scope/foo@1" yields "foo@1".
        val bin = pkg.substringAfterLast("/")
        // Only the first occurrence is replaced, so arguments that repeat the package name stay as
        // written.
        val npxCmd = cmd.replaceFirst(pkg, "npx --silent --prefix '$directory' $bin")
        Logger.info { "Running $npxCmd" }
        return "$npxCmd >log:info"
    }

    companion object {
        private const val CACHE_VERSION = 2

        /**
         * Ensures the given package(s) are installed to the [cache] and runs [block] with a runner for them.
         */
        fun with(cache: DiskCache, packages: Array<String>, block: NPXRunner.() -> Unit) {
            // Bumping CACHE_VERSION or reordering packages gives a new key. The runner it creates
            // never installs, so a missing package throws.
            cache.get("NPXRunner (v$CACHE_VERSION) with ${packages.joinToString(", ")}") { path ->
                Shell.at(path).use { shell ->
                    shell.invoke("npm init --silent -y  >log:info")
                    shell.touch("index.js")
                    for (p in packages)
                        shell.invoke("npm --silent i $p  >log:info")
                }
                null
            }.use { entry ->
                block(NPXRunner(entry.directory, installIfMissing = false))
            }
        }
    }
}
