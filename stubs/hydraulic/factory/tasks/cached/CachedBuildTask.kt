// Stand-in for the maker's build framework: a task whose result is built into a disk cache entry and reused while its key is unchanged.
package hydraulic.factory.tasks.cached

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import java.nio.file.Path

/**
 * [build] runs with the shell in a new, empty cache entry, and [getResult] is [loadFrom] that entry. The entry is found
 * by a key made of the class, [getVersion], [getCacheKey] and the summaries of the dependencies
 * ([summarizeDependency]), so the task is built again only when one of those changes.
 */
abstract class CachedBuildTask<T>(build: BuildContext, version: Int) :
    BuildTaskWithResult<T>, DiskCacheable<T>, Gettable, ProgressReport.Trackable {
    val buildContext: BuildContext = build
    val cache: DiskCache get() = buildContext.cache
    private val baseVersion = version

    override fun getVersion(): Int = baseVersion

    /** Whether building needs the network; results of such tasks are cached like any other. */
    open val downloadsFromNetwork: Boolean get() = false

    @Volatile var progressTracker: ProgressReport.Tracker = IgnoreProgress.INSTANCE
        private set

    override fun trackProgressWith(tracker: ProgressReport.Tracker): CachedBuildTask<T> {
        progressTracker = tracker
        return this
    }

    @Volatile private var entry: Path? = null
    @Volatile private var building: Path? = null
    private var loaded: T? = null
    private var isLoaded = false

    internal fun useEntry(directory: Path) = synchronized(this) {
        if (entry != directory) { entry = directory; isLoaded = false; loaded = null }
    }

    internal fun buildInto(directory: Path) {
        building = directory
        try {
            Shell.at(directory).use { shell ->
                shell.trackProgressWith(progressTracker)
                build(shell)
            }
        } finally {
            building = null
        }
    }

    private fun builtEntry(): Path = entry ?: throw IllegalStateException("$taskDisplayName hasn't been built yet")

    override fun getResult(): T = synchronized(this) {
        if (!isLoaded) { loaded = loadFrom(builtEntry()); isLoaded = true }
        @Suppress("UNCHECKED_CAST")
        loaded as T
    }

    /** The cache entry. */
    override fun getPathToGet(): Path = builtEntry()

    /** Changes whenever the cache key (and so the entry) does. */
    override fun summarize(): String = "$taskDisplayName: ${entry?.fileName ?: "<not built>"}"

    /** What [dependency] contributes to this task's cache key. */
    open fun summarizeDependency(dependency: Summarizable): String = dependency.summarize()

    /** A new shell in the directory being built into (else the cache entry), reporting to [progressTracker]. */
    fun shell(): Shell = Shell.at(building ?: entry ?: buildContext.originDirectory).trackProgressWith(progressTracker)

    /** Runs [block], telling [progressTracker] that [message] is in progress and then done. */
    inline fun <R> progressTask(message: String, block: () -> R): R {
        progressTracker.report(ProgressReport.createIndeterminate(message))
        try {
            return block()
        } finally {
            progressTracker.report(ProgressReport.create(message, 1, 1))
        }
    }

    override fun toString(): String = taskDisplayName

    /** [BuildTask.Unavailable], also reachable by its simple name in subclasses (nested classes of interfaces aren't). */
    open class Unavailable(message: String) : BuildTask.Unavailable(message)

    /** [BuildTask.DisabledByConfiguration], also reachable by its simple name in subclasses. */
    class DisabledByConfiguration(configKey: String) :
        BuildTask.DisabledByConfiguration(configKey, "Disabled by configuration key $configKey")
}
