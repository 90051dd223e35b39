// Stand-in for the maker's build framework: a task that computes its result each build, without caching it.
package hydraulic.factory.tasks

import hydraulic.shell.Shell

abstract class SupplierTask<T> : BuildTaskWithResult<T> {
    private var value: T? = null
    private var supplied = false

    abstract fun supply(shell: Shell): T

    override fun build(shell: Shell) {
        value = supply(shell)
        supplied = true
    }

    @Suppress("UNCHECKED_CAST")
    override fun getResult(): T {
        check(supplied) { "$taskDisplayName hasn't been built yet" }
        return value as T
    }
}
