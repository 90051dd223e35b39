package hydraulic.conveyor.linux

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.file.Path
import java.util.zip.GZIPInputStream

/**
 * Scans a gzipped Debian Contents index for the packages that provide the given files.
 */
class DebianIndexAccess(private val contentsFile: Path) {
    fun scan(
        fileNames: Set<String>, progressTracker: ProgressReport.Tracker,
    ): Map<String, List<String>> {
        val inputStream = ProgressGenerators.inputStreamWithProgress(contentsFile, progressTracker, "Scanning Debian package index")
        inputStream.use {
            val reader = BufferedReader(InputStreamReader(GZIPInputStream(inputStream), Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
            reader.use {
                // The parallel stream still keeps line order in toList, so a file listed on
                // several lines maps to its last line's packages.
                return reader.lines().parallel()
                    .filter { s -> matchesFileName(fileNames, s) }
                    .map { s -> parseLine(s) }
                    .toList().toMap()
            }
        }
    }

    private fun matchesFileName(fileNames: Set<String>, s: String) : Boolean {
        // Make sure we are not parsing the header and the line is beyond the header
        if (s.contains("FILE") && s.contains("LOCATION"))
          return false

        // Drops the last space-separated column, the packages, so only the path is matched.
        // Matching is by suffix, so a name can be given without its leading directories.
        val trimmed = s.substringBeforeLast(' ').trim();
        return fileNames.any { trimmed.endsWith(it) }
    }

    private fun parseLine(s: String) : Pair<String, List<String>> {
        // Example:
        // usr/bin/file    section/package1,section/package2
        val splitIndex = s.indexOfLast { it.isWhitespace() }

        // Ending index is exclusive so this takes the whitespace too, which trim then removes
       val file = s.substring(0, splitIndex+1).trim()
       val packages = s.substring(splitIndex).trim()
       // Entries keep their section prefix: "admin/foo,net/bar" gives ["admin/foo", "net/bar"].
       val list = packages.split(',')
       return Pair(file, list)
    }
}
