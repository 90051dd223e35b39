/*
 * Prints JDK versions against distributions, one row per version. On a fancy terminal it draws a
 * grid; otherwise it prints the plain text from toString.
 */
package hydraulic.conveyor.app

import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.PrintStream

class JdkTable internal constructor(
    private val sortedVersions: List<String>,
    private val conveyor: Conveyor,
    private val allDistros: List<String>,
    private val versionsToDistros: Map<String, List<String>>
) : PrettyPrintable {
    override fun print(terminal: Terminal, stream: PrintStream) {
        if (PrintUtils.getFancy(terminal)) {
            // A cell holds a mark when the version's distro list contains that column's distro and
            // a space otherwise. The !! throws if a version has no entry.
            val rows = sortedVersions.map { version -> allDistros.map { distro -> if (versionsToDistros[version]!!.contains(distro)) {
                if (CurrentOperatingSystem.isRunningOnWindows())
                    "✓"
                else
                    "\uD83D\uDE0A\uFE0F"
            } else
                " " } }
            conveyor.fancyTable(allDistros, sortedVersions, rows , stream)
            stream.println()
            stream.print("Rendered table form. If you'd like plain text, run conveyor jdk-table | " + (if (CurrentOperatingSystem.isRunningOnWindows()) "echo" else "cat"))
        } else {
            stream.print(toString())
        }
    }

    override fun toString(): String {
        return sortedVersions.joinToLines { formatVersionRow(versionsToDistros, it) }
    }

    private fun formatVersionRow(versionsToDistros: Map<String, List<String>>, version: String) =
        version.padEnd(16) + versionsToDistros[version]!!.sorted().joinToString(" ")

}
