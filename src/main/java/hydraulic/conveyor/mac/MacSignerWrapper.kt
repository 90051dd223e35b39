/*
 * Signs macOS code through a MacSignerLibrary, either a whole bundle or the Mach-O files packed
 * inside a JAR. For a bundle, it turns the entitlements config into a property list, warns about
 * get-task-allow, deletes stale CodeResources files and then passes the bundle to the library. For
 * a JAR, it opens the archive as a zip file system and collects Mach-O entries with
 * MachOFileCollector. Then, inside the library's signing context, it signs each entry through a
 * temporary copy, advancing one progress report per file.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigRenderOptions
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressEmitter
import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.shell.Shell
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.name
import kotlin.io.path.walk
import org.tinylog.kotlin.Logger

class MacSignerWrapper(private val library: MacSignerLibrary) {
    fun signBundle(
        path: Path,
        entitlementsPList: ConfigObject,
        attrsDir: Path,
        progress: ProgressReport.Tracker
    ) {
        // Checked before any file in the bundle is touched.
        attrsDir.verifyIsExistingDirectory()

        val entitlements = asApplePList(entitlementsPList, 4)

        // Only a warning, so signing still goes ahead.
        if (entitlementsPList.containsKey("com.apple.security.get-task-allow")) {
            PrintUtils.printWarning("The get-task-allow entitlement will yield an un-" +
                    "notarizable binary.")
        }

        //
        // Delete any pre-existing notarization ticket.
        //
        for (p in path.walk()) {
            // Matches at any depth, so nested bundles lose their CodeResources too, but only when
            // the parent directory is named Contents.
            if (p.name == "CodeResources" && p.parent.name == "Contents") {
                if (Files.isRegularFile(p)) {
                    Logger.debug { "Removing pre-existing notarization ticket from bundle at $p" }
                    Files.delete(p)
                }
            }
        }

        val bundle = MacBundle.from(path)
        Logger.debug {
            "Signing ${path.fileName} with entitlements:\n" +
                    entitlementsPList.render(ConfigRenderOptions.concise())
        }
        library.signBundle(bundle, entitlements, attrsDir, progress)
    }

    fun signJarContents(jarFile: Path, entitlementsPList: ConfigObject, bundleId: String, progress: ProgressReport.Tracker) {
        val entitlements = asApplePList(entitlementsPList, 4)

        Logger.debug {
            "Signing contents of ${jarFile.fileName} with entitlements:\n" +
                    entitlementsPList.render(ConfigRenderOptions.concise())
        }
        library.signingContext {
            FileSystems.newFileSystem(jarFile).use { fs ->
                val filesToSign = ArrayList<Path>()
                val collector = MachOFileCollector(filesToSign)
                // A zip file system has one root, and single() throws if there is any other count.
                Files.walkFileTree(fs.rootDirectories.single(), collector);
                // An empty result leaves the JAR untouched and reports no progress.
                if (filesToSign.isEmpty())
                    return@signingContext  // Nothing to do here.

                // Each Mach-O file is copied out of the JAR, signed on its own and copied back in.
                val report = ProgressReport.create("Sign contents of ${jarFile.fileName}", filesToSign.size)
                val emitter = ProgressEmitter(report, progress)

                Shell.at(Path.of(".")).use { shell ->
                    val tmp = shell.mktmp()
                    shell.cd(tmp) {
                        for (file in filesToSign) {
                            // For example, libfoo.dylib in app.jar becomes app_jar_libfoo.dylib in
                            // the JAR's directory.
                            val tmpFile = with(shell) { jarFile.parent / (jarFile.name.replace(".", "_") + "_" + file.name) }
                            // This copy has no REPLACE_EXISTING, so it throws if a file of that
                            // name is already there.
                            Files.copy(file, tmpFile)
                            try {
                                signFile(
                                    tmpFile,
                                    entitlements,
                                    makeBinaryID(bundleId, file, jarFile),
                                    "${file.fileName} in ${jarFile.fileName}"
                                )
                                // Writes into the zip file system, and the change reaches the JAR
                                // when the use block at 63 closes it.
                                Files.copy(tmpFile, file, StandardCopyOption.REPLACE_EXISTING)
                            } finally {
                                // Runs even if signing throws, in which case the entry in the JAR
                                // stays as it was.
                                Files.delete(tmpFile)
                            }
                            emitter.increment()
                        }
                    }
                }
            }
        }
    }
}
