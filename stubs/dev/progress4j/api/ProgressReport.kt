// Stand-in for the maker's progress4j API: a progress report, who receives reports, and who can be tracked.
package dev.progress4j.api

/** How far along a piece of work is. An [expectedTotal] of -1 means the amount of work isn't known. */
interface ProgressReport {
    val message: String?
    val expectedTotal: Long
    val completed: Long
    val units: Units

    val isIndeterminate: Boolean get() = expectedTotal < 0

    /** A copy that won't change if this report does. */
    fun immutableReport(): ProgressReport = Immutable(message, expectedTotal, completed, units)

    fun withMessage(message: String?): ProgressReport = Immutable(message, expectedTotal, completed, units)
    fun withCompleted(completed: Long): ProgressReport = Immutable(message, expectedTotal, completed, units)
    fun withIncremented(by: Long): ProgressReport = Immutable(message, expectedTotal, completed + by, units)

    enum class Units { ABSTRACT_CONSISTENT, BYTES }

    /** Receives reports. */
    fun interface Tracker {
        fun report(report: ProgressReport)

        /** Runs [block], reporting [message] as under way (of unknown length) and then as done. */
        fun <T> wrapOneShotTask(message: String, block: () -> T): T {
            report(createIndeterminate(message))
            try {
                return block()
            } finally {
                report(create(message, 1, 1))
            }
        }
    }

    /** Something whose progress can be sent to a [Tracker]. */
    interface Trackable {
        fun trackProgressWith(tracker: Tracker): Trackable
    }

    private data class Immutable(
        override val message: String?,
        override val expectedTotal: Long,
        override val completed: Long,
        override val units: Units
    ) : ProgressReport

    companion object {
        @JvmStatic
        fun create(message: String?, expectedTotal: Long, completed: Long = 0, units: Units = Units.ABSTRACT_CONSISTENT): ProgressReport =
            Immutable(message, expectedTotal, completed, units)

        @JvmStatic
        fun create(message: String?, expectedTotal: Int, completed: Int = 0): ProgressReport =
            create(message, expectedTotal.toLong(), completed.toLong())

        @JvmStatic
        fun createIndeterminate(message: String?): ProgressReport = Immutable(message, -1, 0, Units.ABSTRACT_CONSISTENT)
    }
}
