// Stand-in for the maker's progress4j utilities: counts finished steps of a report and sends it on, from any thread.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport
import java.util.concurrent.atomic.AtomicLong

/** Reports [report] at once, then again with each [increment]; [close] reports it complete. */
class ProgressEmitter(private val report: ProgressReport, private val tracker: ProgressReport.Tracker?) : AutoCloseable {
    private val done = AtomicLong(report.completed)

    init {
        tracker?.report(report.immutableReport())
    }

    fun increment() {
        val now = done.addAndGet(1)
        tracker?.report(report.withCompleted(now))
    }

    override fun close() {
        if (!report.isIndeterminate && done.get() < report.expectedTotal) tracker?.report(report.withCompleted(report.expectedTotal))
        else if (report.isIndeterminate) tracker?.report(ProgressReport.create(report.message, 1, 1))
    }
}
