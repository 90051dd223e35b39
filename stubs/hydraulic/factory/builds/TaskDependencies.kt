// Stand-in for the maker's build framework: the tasks a task needs built first.
package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import java.util.Collections
import java.util.IdentityHashMap

/** An ordered set of tasks (by identity). */
class TaskDependencies(tasks: List<BuildTask>) : Iterable<BuildTask> {
    private val tasks: List<BuildTask> = Collections.newSetFromMap(IdentityHashMap<BuildTask, Boolean>()).let { seen -> tasks.filter { seen.add(it) } }

    override fun iterator(): Iterator<BuildTask> = tasks.iterator()

    operator fun plus(task: BuildTask?): TaskDependencies = if (task == null) this else TaskDependencies(tasks + task)
    operator fun plus(more: Iterable<BuildTask>?): TaskDependencies = if (more == null) this else TaskDependencies(tasks + more)

    override fun toString() = tasks.joinToString(", ", "[", "]") { it.taskDisplayName }

    companion object {
        @JvmStatic
        fun ofNotNull(vararg tasks: BuildTask?) = TaskDependencies(tasks.filterNotNull())
    }
}
