/*
 * Rebuilds a cached program directory from a cache entry: a subclass maps the entry to a root,
 * then maps that root to its entry point path.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.factory.tasks.cached.CachedBuildTask
import java.nio.file.Path

abstract class ExecutableProgramDirectoryTask<EP: ExecutableProgramDirectory.EntryPoint>(
    build: ConveyorBuildContext,
    version: Int
) : CachedBuildTask<ExecutableProgramDirectory<*>>(build, version) {

    /**
     * By default the cache entry itself is the root; override this when the program sits below it.
     */
    protected open fun getRootFromCacheEntry(cacheEntry: Path) =
        cacheEntry

    protected abstract fun getEntryPointFromRoot(root: Path): Path

    override fun loadFrom(cacheEntry: Path): ExecutableProgramDirectory<out ExecutableProgramDirectory.EntryPoint> {

        val root = getRootFromCacheEntry(cacheEntry)
        val entryPointPath = getEntryPointFromRoot(root)

        // The result always holds exactly one anonymous entry point.
        return ExecutableProgramDirectory(root, listOf(object : ExecutableProgramDirectory.EntryPoint{
            override val entryPointPath: Path = entryPointPath
        }))
    }
}
