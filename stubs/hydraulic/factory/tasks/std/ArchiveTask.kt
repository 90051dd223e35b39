// Stand-in for the maker's build framework: a cached task that zips or tars another task's output.
package hydraulic.factory.tasks.std

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.shell.impl.Archives
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Archives the contents of [input]'s path to get into [fileName]: a zip, or a tar (.tar, .tar.gz, .tar.xz, .tar.bz2)
 * as the name says. [level] NONE stores without compressing. Symbolic links that point inside the tree are kept.
 */
open class ArchiveTask<T>(
    build: BuildContext,
    private val input: T,
    val fileName: String,
    private val level: Shell.CompressionLevel,
) : CachedBuildTask<Path>(build, 1) where T : BuildTask, T : Gettable {
    override fun getCacheKey(): String = "Archive of ${input.pathToGet} as $fileName, compression $level"

    /** Whether to warn that the zip holds the symbolic link at [path] (relative to the archive's root). */
    open fun shouldWarnAboutSymlink(path: Path): Boolean = true

    override fun build(shell: Shell) {
        val source = input.pathToGet
        val dest = shell.path(fileName)
        val message = "Creating $fileName"
        progressTask(message) {
            if (Archives.typeOf(fileName) == "zip") {
                Archives.writeZip(source, dest, level != Shell.CompressionLevel.NONE, false) { rel ->
                    if (shouldWarnAboutSymlink(Paths.get(rel)))
                        PrintUtils.warnOnce("$fileName contains a symbolic link ($rel). Some tools unpack zips without keeping symbolic links.")
                }
            } else {
                Archives.writeTar(source, dest, level != Shell.CompressionLevel.NONE, false,
                    Archives.TarOwnership(shell.tarOptions.userID, shell.tarOptions.groupID, shell.tarOptions.userName, shell.tarOptions.groupName, shell.tarOptions.mtime))
            }
        }
    }

    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve(fileName)
}
