/*
 * Holds the values a download page is built from and derives platform flags and shell instructions
 * from them. Every derived property except extraHeaderHTML is computed once at construction from
 * the keys of downloadURLs, so copy() with different downloads recomputes them.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import java.net.URI

data class DownloadPageParams(
    val displayName: String,
    val latestVersion: String,
    val downloadURLs: Map<String, Download>,
    val logo: String?,
    val logoSize: Int,
    val languageCodes: List<String>,
    val baseURL: URI,
    val extraHeaderHTMLRaw: String,
    val generatorName: String = ConveyorApplication.metadata.displayName,
    val showBadge: Boolean = true,
    val theme: String = ""
) {

    data class Download(val url: String)

    /**
     * Recomputed on each access; it prefixes every line of the raw header with four spaces.
     */
    val extraHeaderHTML: String get() = extraHeaderHTMLRaw.splitToLineList().joinToLines { "    " + it }

    /**
     * Null rather than false when no logo is set, so each of these two flags has three possible
     * values.
     */
    val logoIsSvg = logo?.endsWith(".svg")
    val logoIsPng = logo?.endsWith(".png")

    val debianCliInstructions =
        if(downloadURLs.containsKey("debian-auto")) {
            val url = downloadURLs["debian-auto"]!!.url
            // DETECT-CPU becomes the shell variable set by the first command, so a path ending
            // app-DETECT-CPU.deb makes wget and apt both use app-${CPU}.deb, which the shell
            // expands.
            val fullUrl = baseURL.resolve(url).toString().replace("DETECT-CPU", "\${CPU}")
            val file = fullUrl.substringAfterLast('/')
            listOf(
                "CPU=$(dpkg --print-architecture)",
                "wget $fullUrl",
                "sudo apt install ./$file"
            )
        } else {
            listOf()
        }

    val hasDebianIntel = downloadURLs.containsKey("debianAmd64")
    val hasDebianArm = downloadURLs.containsKey("debianAarch64")
    val hasDebian = hasDebianIntel || hasDebianArm
    val hasMac = downloadURLs.containsKey("macAmd64") ||
            downloadURLs.containsKey("macAarch64")
    val hasAmdMSIX = downloadURLs.containsKey("appinstaller")
    val hasAmdWinZip = downloadURLs.containsKey("winzip")
    val hasArmMSIX = downloadURLs.containsKey("appinstallerArm")
    val hasArmWinZip = downloadURLs.containsKey("winzipArm")
    val hasMSIX = hasAmdMSIX || hasArmMSIX
    val hasWinZip = hasAmdWinZip || hasArmWinZip
    /**
     * A zip counts as Windows-only just when no MSIX exists for the same architecture.
     */
    val hasAmdWindowsOnlyZip = hasAmdWinZip && !hasAmdMSIX
    val hasArmWindowsOnlyZip = hasArmWinZip && !hasArmMSIX
    val hasWindowsOnlyZip = hasAmdWindowsOnlyZip || hasArmWindowsOnlyZip
    val hasWindowsArm = hasArmMSIX || hasArmWinZip
    val hasWindows = hasMSIX || hasWinZip
}
