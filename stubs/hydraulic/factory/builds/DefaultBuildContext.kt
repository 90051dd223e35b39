// Stand-in for the maker's build framework: works out which tasks can be built and builds them, dependencies first, through the disk cache.
package hydraulic.factory.builds

import dev.progress4j.api.ProgressReport
import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.util.IdentityHashMap
import java.util.Optional

/**
 * Tasks that aren't cached are built with the shell in [outputDirectory]; cached ones in a new entry of [cache].
 * Each task is built at most once per context.
 */
class DefaultBuildContext(
    override val originDirectory: Path,
    override val cache: DiskCache,
    override val buildToolName: String = "Build",
) : BuildContext {
    private val outputDirectory: Path = originDirectory.resolve("output")
    private val lock = Any()
    private val unavailabilities = IdentityHashMap<BuildTask, Optional<BuildTask.Unavailable>>()
    private val built = IdentityHashMap<BuildTask, Boolean>()

    override fun isAvailable(task: BuildTask): Boolean = unavailabilityOf(task, ArrayList()) == null

    private fun optionalDependencyFields(task: BuildTask) = generateSequence(task.javaClass as Class<*>) { it.superclass }
        .flatMap { it.declaredFields.asSequence() }
        .filter { it.isAnnotationPresent(OptionalDependency::class.java) }
        .onEach { it.isAccessible = true }

    private fun unavailabilityOf(task: BuildTask, stack: MutableList<BuildTask>): BuildTask.Unavailable? = synchronized(lock) {
        unavailabilities[task]?.let { return it.orElse(null) }
        check(stack.none { it === task }) { "Tasks depend on each other in a circle: " + (stack + task).joinToString(" -> ") { it.taskDisplayName } }
        stack += task
        try {
            // Optional dependencies that can't be built are taken away before the task is asked about itself.
            for (field in optionalDependencyFields(task)) {
                val dependency = field.get(task) as? BuildTask ?: continue
                if (unavailabilityOf(dependency, stack) != null) {
                    Logger.debug { "Optional dependency ${dependency.taskDisplayName} of ${task.taskDisplayName} is unavailable" }
                    field.set(task, null)
                }
            }
            val reason = task.taskUnavailability ?: task.taskDependencies.firstNotNullOfOrNull { dependency ->
                unavailabilityOf(dependency, stack)?.let { BuildTask.Unavailable("${dependency.taskDisplayName} can't be built: ${it.message}") }
            }
            unavailabilities[task] = Optional.ofNullable(reason)
            reason
        } finally {
            stack.removeAt(stack.size - 1)
        }
    }

    override fun build(tasks: Collection<BuildTask>, tracker: ProgressReport.Tracker): Map<BuildTask, Any?> {
        val problems = tasks.mapNotNull { task -> unavailabilityOf(task, ArrayList())?.let { "${task.taskDisplayName}: ${it.message}" } }
        if (problems.isNotEmpty()) throw UserError("Can't build what was asked for:\n" + problems.joinToString("\n") { "• $it" })

        val order = ArrayList<BuildTask>()
        val visited = IdentityHashMap<BuildTask, Boolean>()
        fun visit(task: BuildTask) {
            if (visited.put(task, true) != null) return
            for (dependency in task.taskDependencies) visit(dependency)
            order += task
        }
        tasks.forEach { visit(it) }
        val todo = synchronized(lock) { order.filter { it !in built } }

        for ((i, task) in todo.withIndex()) {
            tracker.report(ProgressReport.create(task.taskDisplayName, todo.size.toLong(), i.toLong()))
            buildOne(task, tracker)
            synchronized(lock) { built[task] = true }
        }
        tracker.report(ProgressReport.create("Built ${tasks.size} task(s)", todo.size.toLong(), todo.size.toLong()))
        return tasks.associateWith { task ->
            when (task) {
                is BuildTaskWithResult<*> -> task.result
                is Gettable -> task.pathToGet
                else -> null
            }
        }
    }

    private fun buildOne(task: BuildTask, tracker: ProgressReport.Tracker) {
        if (task is ProgressReport.Trackable) task.trackProgressWith(tracker)
        if (task is CachedBuildTask<*>) {
            val key = cacheKeyOf(task)
            var rebuilt = false
            val entry = cache.get(key) { directory ->
                rebuilt = true
                Logger.debug { "Building ${task.taskDisplayName}" + if (task.downloadsFromNetwork) " (downloads from the network)" else "" }
                task.buildInto(directory)
            }
            task.useEntry(entry.directory)
            Logger.debug { (if (rebuilt) "Built " else "Up to date: ") + "${task.taskDisplayName} in ${entry.directory}" }
        } else {
            Files.createDirectories(outputDirectory)
            Shell.at(outputDirectory).use { shell ->
                shell.trackProgressWith(tracker)
                task.build(shell)
            }
        }
    }

    private fun cacheKeyOf(task: CachedBuildTask<*>): String = buildString {
        appendLine("${task.javaClass.name} version ${task.version}")
        appendLine()
        appendLine(task.cacheKey)
        val summaries = task.taskDependencies.filterIsInstance<Summarizable>().map { task.summarizeDependency(it) }.sorted()
        if (summaries.isNotEmpty()) {
            appendLine()
            appendLine("## Dependencies")
            summaries.forEach { appendLine(it) }
        }
    }
}
