// Stand-in for the maker's progress4j utilities: merges the reports of several sub-tasks into one stream of reports.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport

/**
 * A tracker whose sub-task trackers ([addSubTask]) are summed into one report sent to [downstream]: the totals and
 * completed amounts are added up, the message is the last one reported to the combiner itself. When [sumTotals] is
 * false the expected total is the combiner's own report's total and only completed amounts are added up.
 */
class ProgressStreamCombiner(private val sumTotals: Boolean, private val downstream: ProgressReport.Tracker?) : ProgressReport.Tracker {
    private val subTasks = ArrayList<ProgressReport?>()
    private var own: ProgressReport? = null

    fun addSubTask(): ProgressReport.Tracker {
        val index = synchronized(this) { subTasks.add(null); subTasks.size - 1 }
        return ProgressReport.Tracker { r -> synchronized(this) { subTasks[index] = r.immutableReport() }; emit() }
    }

    override fun report(report: ProgressReport) {
        synchronized(this) { own = report.immutableReport() }
        emit()
    }

    private fun emit() {
        val combined = synchronized(this) {
            val reports = subTasks.filterNotNull()
            val units = if (reports.any { it.units == ProgressReport.Units.BYTES } || own?.units == ProgressReport.Units.BYTES)
                ProgressReport.Units.BYTES else ProgressReport.Units.ABSTRACT_CONSISTENT
            val total = if (sumTotals) reports.sumOf { maxOf(it.expectedTotal, 0) } else own?.expectedTotal ?: -1
            val completed = reports.sumOf { it.completed }
            ProgressReport.create(own?.message ?: reports.lastOrNull { it.message != null }?.message,
                if (reports.any { it.isIndeterminate } && sumTotals) -1 else total, completed, units)
        }
        downstream?.report(combined)
    }
}
