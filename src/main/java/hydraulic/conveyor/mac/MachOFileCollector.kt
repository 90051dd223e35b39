/*
 * A file-tree visitor that fills a list owned by the caller with Mach-O paths, used by
 * MacSignerWrapper to find JAR entries to sign.
 */
package hydraulic.conveyor.mac

import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Collects every Mach-O file found during the walk. */
internal class MachOFileCollector(private val filesToSign: ArrayList<Path>) : SimpleFileVisitor<Path>() {
    /**
     * Always returns CONTINUE, so the walk covers the whole tree.
     */
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (MacBundle.isMachOFile(file))
            filesToSign.add(file)
        return FileVisitResult.CONTINUE
    }
}
