// Stand-in for the maker's app framework: what a command-line application tells the framework about itself.
package hydraulic.app

import dev.progress4j.api.ProgressReport
import java.net.URI
import java.nio.file.Path

interface Application : ProgressReport.Trackable {
    val applicationMetadata: Metadata

    /** Files that may be deleted at any time. */
    val pathToCache: Path
    /** Files private to the app that must be kept. */
    val pathToPersistentData: Path
    /** Per-user settings. */
    val pathToConfiguration: Path
    /** Per-execution log files. */
    val pathToLogging: Path
    /** The install directory. */
    val pathToAppFiles: Path

    val progressTracker: ProgressReport.Tracker

    fun submitAsTelemetry(channel: String, message: String)

    class Metadata(
        val displayName: String,
        val name: String,
        val vendor: String,
        val version: String,
        /** Whether unexpected errors are reported to [crashReportURI]. */
        val crashReportsEnabled: Boolean,
        val description: String,
        val contact: URI,
        val crashReportURI: URI,
    )
}
