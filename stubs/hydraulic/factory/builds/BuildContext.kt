// Stand-in for the maker's build framework: what tasks know of the build they are in, and how a set of tasks is built.
package hydraulic.factory.builds

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import java.nio.file.Path

/** [DefaultBuildContext] implements it; a program may wrap that with `BuildContext by delegate`. */
interface BuildContext {
    /** The name of the program doing the build, for messages. */
    val buildToolName: String

    /** The directory relative paths in the build's inputs are resolved against. */
    val originDirectory: Path

    /** Where cached tasks keep their results. */
    val cache: DiskCache

    /** Resolves [path], given by [originTask] (or by no task), to a file. */
    fun resolvePath(originTask: BuildTask?, path: String): ResolutionResult =
        ResolutionResult(originDirectory.resolve(path).normalize(), null, null)

    /** Whether [task] can be built: it isn't unavailable itself and neither is any dependency it can't do without. */
    fun isAvailable(task: BuildTask): Boolean

    /**
     * Builds [tasks] after their dependencies, taking cached results from [cache] where the cache keys match.
     * Throws a UserError if any of [tasks] is unavailable. Returns each task's result (or path to get, or null).
     */
    fun build(tasks: Collection<BuildTask>, tracker: ProgressReport.Tracker = IgnoreProgress.INSTANCE): Map<BuildTask, Any?>

    /** A resolved [path]; [task] is the task whose output holds it, with [pathInTask] the part below that output, if so. */
    data class ResolutionResult(val path: Path, val task: BuildTask?, val pathInTask: String?)
}
