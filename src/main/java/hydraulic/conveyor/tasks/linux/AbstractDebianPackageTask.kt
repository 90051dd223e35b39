/*
 * Builds a Debian .deb package for one Linux machine and caches the result as a tree. The build
 * step has DebianPackageContentsBuilder lay out the app and its DEBIAN metadata, then copies the
 * root inputs over that layout. compressToFinalDEB tars the control and data parts and wraps them,
 * after debian-binary, in an ar archive, which is moved into pkg. The control text is also written
 * beside pkg so controlFile can read it back. The apt mode, derived from the remote site check and
 * the updates mode, feeds both the package contents and the cache key.
 */
package hydraulic.conveyor.tasks.linux

import dev.progress4j.api.ProgressReport
import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.LinuxMachine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.DebianPackageContentsBuilder
import hydraulic.conveyor.linux.DebianPackageContentsBuilder.AptSupport
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.linux.dpkgName
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import org.apache.commons.compress.archivers.ar.ArArchiveEntry
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream
import org.tinylog.kotlin.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.io.path.createDirectories
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.text.Charsets

/**
 * Everything lives in the cached tree: the .deb under pkg and a control file at the root.
 * getResult, getPathToGet and controlFile all resolve into that layout.
 */
abstract class AbstractDebianPackageTask(
    build: ConveyorBuildContext,
    private val linuxAppTask: LinuxAppTask,
    val machine: LinuxMachine,
    val config: LinuxPackageContentsBuilder.ConfigAccess,
    private val releaseConfig: LinuxReleaseConfigAccess,
    private val remoteSiteCheckTask: RemoteSiteCheckTask?,
    private val renderedIconsTask: RenderedIconsTask?,
    private val rootInputsTask: LinuxPackageRootInputsTask
) : CachedTreeTask(build, 12) {
  /**
   * Built from the configured Debian mirrors, distro name and machine CPU; its indexes task's
   * result is handed to the contents builder.
   */
  private val distro: DebianIndexesTask.Distribution = DebianIndexesTask.Distribution(config.debianDistro.mirrors,
      config.debianDistro.name, machine.cpu)

  private val debianIndexesTask: DebianIndexesTask = DebianIndexesTask(build, distro)

  /**
   * Glibc machines pass an empty variant and all others pass "muslc", so a musl build of the same
   * CPU gets its own file name from releaseConfig.
   */
  private val debFileName: String = releaseConfig.debFileNameFor(machine.cpu.dpkgName, if
      (machine.cLibrary == CLibraries.GLIBC) "" else "muslc")

  protected var progressReportBase: ProgressReport? = null

  /**
   * Recomputed on each read: NONE without a remote site check or when updates are off, otherwise
   * FLAT or NESTED as the site check's result says.
   */
  private val aptMode: AptSupport
    get() {
      return if (remoteSiteCheckTask != null && config.updatesMode != AppConfig.UpdatesMode.NONE) {
        val flat = remoteSiteCheckTask.result.shouldUseFlatDebianLayout
        if (flat) AptSupport.FLAT else AptSupport.NESTED
      } else AptSupport.NONE
    }

  /**
   * Repository details join the key only when apt support is on, so a changed base URL, layout or
   * public key rebuilds the package only then.
   */
  override fun getCacheKey(): String {
    return """${config}""" + if (aptMode == AptSupport.NONE) "" else "\n\n" + """
            ## Repository
            
            Base URL: ${config.repoBaseURL}
            Apt layout: $aptMode
            Public key: ${config.pgpSigner.publicKeyText}
        """.trimIndent()
  }

  override fun build(shell: Shell) {
    val extractedPkg: Path = with(shell) { dir() / "package" }.createDirectories()
    val appDir: Path = linuxAppTask.result.root
    val tracker: ProgressReport.Tracker = progressTracker
    val pkgBuilder = DebianPackageContentsBuilder(extractedPkg, config, appDir, tracker,
        machine.cpu, debianIndexesTask.result, renderedIconsTask?.resolved ?: listOf(), aptMode)
    pkgBuilder.build(extractedPkg)
    // Runs after the builder so the copied inputs land in the tree that gets tarred.
    shell.cp(rootInputsTask.result, extractedPkg)
    // compressToFinalDEB deletes extractedPkg, so only the moved .deb remains under pkg.
    val finalPackage: Path = shell.mv(compressToFinalDEB(extractedPkg, debFileName), shell.mkdir("pkg"))
    Logger.debug { "DEB file placed in $finalPackage" }

    // Output the control file by itself.
    shell.write("control", pkgBuilder.controlFile)
  }

  val controlFile: String
    get() = super.result.resolve("control").readText()

  override fun getPathToGet(): Path =
    super.getPathToGet().resolve("pkg")

  /**
   * Tars the control and data subsections of the given directory and then creates the final DEB, which is an ar
   * archive of debian-binary, the control tarball and the data tarball. The directory and the tarballs are deleted
   * afterwards.
   */
  private fun compressToFinalDEB(directory: Path, debName: String): Path {
    // Uses its own shell, so its cd calls leave the caller's shell where it was.
    val shell: Shell = shell()
    with(shell) {
      shell.cd(directory)
      // LOW and MEDIUM share .gz; for example, HIGH yields control.tar.xz and data.tar.xz.
      val ext: String = when (config.compressionLevel) {
        AppConfig.CompressionLevel.NONE -> ""
        AppConfig.CompressionLevel.LOW -> ".gz"
        AppConfig.CompressionLevel.MEDIUM -> ".gz"
        AppConfig.CompressionLevel.HIGH -> ".xz"
      }
      val controlTarName: String = "control.tar$ext"
      val dataTarName: String = "data.tar$ext"
      // Make sure files display a uid and gid of 0 when user unbundles
      shell.tarOptions.userID = 0L
      shell.tarOptions.groupID = 0L
      shell.tarOptions.userName = "root"
      shell.tarOptions.groupName = "root"
      // A fixed timestamp keeps tar entry times the same on every build.
      shell.tarOptions.mtime = Instant.parse("2010-01-01T00:01:00.00Z")
      // create tar files for the two subsections that make up the DEB
      shell.cd("..")
      // Symlinks are archived as links rather than replaced by their targets.
      shell.symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
      Logger.debug { "Setting permissions in $directory" }
      shell.chmod(directory, "g-w", "g-w")

      Logger.debug { "FS root:\n" + shell.tree(directory, annotator = shell.annotateWithPosix()) }
      val controlStart = System.nanoTime()
      try {
        shell.tar(directory / "DEBIAN", dir() / controlTarName)
      } finally {
        // Logged in finally, so a failed tar is still timed; for example, 2,500,000,000 ns /
        // 1,000,000 = 2500 ms.
        val took = (System.nanoTime() - controlStart) / 1000000
        Logger.debug { "Creating control tarball from $directory/DEBIAN [finished, took $took msec]" }
      }
      // DEBIAN is removed before the data tarball so control metadata is not repeated in data.tar.
      shell.rm(directory / "DEBIAN")
      val dataStart = System.nanoTime()
      try {
        shell.tar(directory,
            dir() / dataTarName)
      } finally {
        val took = (System.nanoTime() - dataStart) / 1000000
        Logger.debug { "Creating data tarball from $directory [finished, took $took msec]" }
      }
      shell.rm(directory)
      // compress into deb ar
      val completingProgress: ProgressReport.Tracker? = shell.progressTracker
      try {
        // The tracker may be null; the finally block marks the step as 1 of 1 even if writing
        // fails.
        completingProgress?.report(ProgressReport.createIndeterminate("Completing DEB"))
        ArArchiveOutputStream((dir() / debName).outputStream().buffered()).use { aOutput ->
          fun transfer(name: String) {
            // An ar header needs the size before the content, so it is read from the file on disk
            // first.
            aOutput.putArchiveEntry(archiveEntry(name, Files.size(shell.path(name))))
            (dir() / name).inputStream().buffered().use { it.transferTo(aOutput) }
            aOutput.closeArchiveEntry()
          }
          // The size 4 matches the bytes of "2.0\n"; debian-binary must come first, then control,
          // then data.
          aOutput.putArchiveEntry(archiveEntry("debian-binary", 4))
          aOutput.write("2.0\n".toByteArray(Charsets.UTF_8))
          aOutput.closeArchiveEntry()
          transfer(controlTarName)
          transfer(dataTarName)
        }
      } finally {
        completingProgress?.report(ProgressReport.create("Completing DEB", 1, 1))
      }
      // clean up tarred sections
      shell.rm(controlTarName)
      shell.rm(dataTarName)
      // Points into the parent directory; build then moves this file into pkg.
      return shell.path(debName)
    }
  }

  override fun getResult(): Path =
    super.getResult().resolve("pkg").resolve(debFileName)

  companion object {
    private fun archiveEntry(name: String, size: Long): ArArchiveEntry {
      // Mode 0b110_100_100 is octal 644 (rw-r--r--), with uid, gid and timestamp all 0.
      return ArArchiveEntry(name, size, 0, 0, 0b110_100_100, 0)
    }
  }
}
