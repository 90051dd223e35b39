// Stand-in for the maker's shell library: the progress report sent while a failed download waits to be retried.
package hydraulic.shell.impl

import dev.progress4j.api.ProgressReport

/** Counts milliseconds of the wait: [completed] is 0 when the wait starts and [expectedTotal] when it ends. */
class WaitingForRetryProgress(override val message: String?, override val expectedTotal: Long, override val completed: Long) : ProgressReport {
    override val units: ProgressReport.Units get() = ProgressReport.Units.ABSTRACT_CONSISTENT
}
