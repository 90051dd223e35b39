package hydraulic.conveyor.mac

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import org.tinylog.kotlin.Logger

//
// A file tree visitor which:
//  * Collects nested bundles and Mach-O binaries.
//  * Records symlinks, and assigns other files a mode according to the scan rules.
//  * Skips files/dirs that the rules omit.
//
class MacBundleScanVisitor(
    private val bundle: MacBundle,
    private val nestedBundles: ArrayList<MacBundle>,
    private val results: MacBundle.ScanResults,
    private val macBinaries: ArrayList<Path>
) : SimpleFileVisitor<Path>() {

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        val p: Path = dir.relativeTo(bundle.contentRoot)

        // Ignore the root.
        if (p.toString().isBlank())
            return FileVisitResult.CONTINUE

        // Special case: nested bundles are only looked for at the top level or directly inside one of the
        // known nested bundle locations, and never in the runtime directory.
        if ((MacBundle.locationsForNestedBundles.contains(p.parent?.let { with(MacBundle) { it.asUNIX } })
                    || p.parent == null)
            && p.name != "runtime"
        ) {
            val nestedBundle = MacBundle.fromOrNull(dir)
            if (nestedBundle != null) {
                Logger.trace { "Located nested bundle: $nestedBundle" }
                nestedBundles.add(nestedBundle)
                return FileVisitResult.SKIP_SUBTREE
            }
        }

        // Match against the rules.
        val (file, mode) = results.applyRulesForPath(p, dir)
        return if (mode == MacBundle.FileMode.OMIT) {
            Logger.trace { "Skipping $file" }
            FileVisitResult.SKIP_SUBTREE
        } else {
            FileVisitResult.CONTINUE
        }
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        val p: Path = file.relativeTo(bundle.contentRoot)
        if (Files.isSymbolicLink(file)) {
            results.resources[p] = MacBundle.FileMode.SYMLINK
            return FileVisitResult.CONTINUE
        }

        if (MacBundle.isMachOFile(file)) {
            macBinaries.add(file)
        }

        val (_, mode) = results.applyRulesForPath(p, file)
        if (mode == MacBundle.FileMode.OMIT)
            return FileVisitResult.CONTINUE
        results.resources[p] = mode

        return FileVisitResult.CONTINUE
    }
}
