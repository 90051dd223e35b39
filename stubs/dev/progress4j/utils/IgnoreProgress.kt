// Stand-in for the maker's progress4j utilities: a tracker that drops every report.
package dev.progress4j.utils

import dev.progress4j.api.ProgressReport

class IgnoreProgress private constructor() : ProgressReport.Tracker {
    override fun report(report: ProgressReport) {}

    companion object {
        @JvmField val INSTANCE = IgnoreProgress()
    }
}
