/*
 * Publishes the Debian packages built for the amd64 and aarch64 Linux machines as a signed APT
 * repository. build copies each .deb into the output root or into APT_SUBDIRECTORY_NAME, depending
 * on the subclass's flatLayout. It then writes a Packages index and its xz form, a Release file
 * hashing both, and a clear-signed InRelease. The cache key covers package file names,
 * architectures, layout, site name and the public signing key, so changing any of these rebuilds
 * the repository.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.APT_SUBDIRECTORY_NAME
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.dpkgName
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell

import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.relativeTo

import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream

abstract class AbstractAptRepositoryTask(
    build: ConveyorBuildContext,
    private val keys: LinuxKeys,
    appConfig: AppConfig,
    private val releaseConfig: LinuxReleaseConfigAccess,
) : CachedTreeTask(build, 6) {
    private val siteDisplayName = appConfig.site.displayName

    /**
     * True puts packages and indexes in the output root, false puts them in APT_SUBDIRECTORY_NAME,
     * and null writes nothing.
     */
    protected abstract val flatLayout: Boolean?

    private val debianPackageTasks = lazy {
        // Machines without a DebianPackageTask are dropped, so the list holds zero, one or two
        // tasks.
        listOfNotNull(
            build.objectForMachine(Machine.LINUX_AMD64, DebianPackageTask::class),
            build.objectForMachine(Machine.LINUX_AARCH64, DebianPackageTask::class),
        )
    }

    override fun getTaskDependencies(): TaskDependencies = super.getTaskDependencies().plus(debianPackageTasks.value)

    /**
     * Unavailable when neither Linux machine has a Debian package task, unless the parent already
     * reports a reason.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? =
        super.getTaskUnavailability() ?: if (debianPackageTasks.value.isNotEmpty()) null else BuildTask.Unavailable("No Debian packages available.")

    override fun getCacheKey(): String {
            val packageNames = debianPackageTasks.value.map { it.pathToGet.fileName }

            // The key text is appended after trimming so its own lines are left untouched.
            return """
                For architectures: ${architectures.value}
                Packages: ${packageNames.joinToString(" ")}
                Layout: ${if (flatLayout == true) "" else "non-"}flat
                Site display name: $siteDisplayName

                ## Signing key

            """.trimIndent() + keys.signer.publicKeyText
        }

    /**
     * Space-separated dpkg architecture names in task order, used by both the cache key and the
     * Release file.
     */
    private val architectures = lazy {
        debianPackageTasks.value.joinToString(" ") { it.machine.cpu.dpkgName }
    }

    val packagePaths: Map<CPUArchitecture, String> by lazy {
        debianPackageTasks.value.associate { it.machine.cpu to it.pathToDeb }
    }

    /**
     * The Filename value clients resolve against the repository root, so it includes the subfolder
     * in the non-flat layout.
     */
    private val DebianPackageTask.pathToDeb: String
        get() = if (flatLayout == true) result.name else "$APT_SUBDIRECTORY_NAME/${result.name}"

    /**
     * Derives the same style of path from the release config's file naming alone, with no built
     * package needed.
     */
    fun pathToDebFor(cpu: String, libcName: String): String {
        val fileName = releaseConfig.debFileNameFor(cpu, libcName)
        return if (flatLayout == true) fileName else "$APT_SUBDIRECTORY_NAME/$fileName"
    }

    override fun build(shell: Shell) {
        // Nothing is written when no layout is set.
        if (flatLayout == null) {
            return
        }
        // The .deb copies and the later relative writes (Packages, Release, InRelease) all land in
        // this folder.
        shell.cd(if (flatLayout == true) "." else APT_SUBDIRECTORY_NAME)
        // Each stanza is the control file plus Filename, Size and SHA256 lines. A line break goes
        // before every stanza after the first.
        val packageList = buildString {
            for (task in debianPackageTasks.value) {
                val oldPath = task.result
                shell.cp(oldPath, shell.dir())
                if (this.isNotEmpty()) {
                    appendLine()
                }
                append(task.controlFile)
                appendLine("Filename: ${task.pathToDeb}")
                appendLine("Size: ${Files.size(oldPath)}")
                appendLine("SHA256: ${shell.sha256(oldPath)}")
            }
        }
        // Both Packages files must exist before generateReleaseFile hashes them, and InRelease
        // then wraps that Release text in a clear signature.
        shell.write("Packages", packageList)
        shell.writeXZ("Packages", packageList)
        val releaseFile = shell.generateReleaseFile()
        shell.write("InRelease", keys.signer.clearSign(releaseFile))
    }

    private fun Shell.writeXZ(name: String, content: String) {
        val xzFile = dir() / "$name.xz"
        xzFile.outputStream().buffered().let { XZCompressorOutputStream(it) }.use { stream ->
            stream.write(content.toByteArray())
        }
    }

    private fun Shell.generateReleaseFile(): String {
        val files = listOf("Packages", "Packages.xz")

        // Each line is a space, the digest, a space, the size right-aligned in 17 columns, a space
        // and the relative path, for example " <digest>              1234 Packages".
        fun hashIt(fileName: String, algorithm: String): String {
            val file = dir() / fileName
            return buildString {
                append(" ")
                append(hash(file, algorithm))
                append(" ")
                append(Files.size(file).toString().padStart(17))
                append(" ")
                append(file.relativeTo(dir()))
            }
        }

        val md5s = files.map { hashIt(it, "MD5") }.joinToLines(postfix = "\n")
        val sha1s = files.map { hashIt(it, "SHA-1") }.joinToLines(postfix = "\n")
        val sha256s = files.map { hashIt(it, "SHA-256") }.joinToLines(postfix = "\n")
        val sha512s = files.map { hashIt(it, "SHA-512") }.joinToLines(postfix = "\n")

        // Suite is "stable" for the flat layout and "debian" otherwise. Date is the current UTC
        // time, so the Release text changes on every build. The finished text is also saved as
        // Release.
        return buildString {
            appendLine(
                """
                    Architectures: ${architectures.value}
                    Components: main
                    Date: ${Instant.now().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)}
                    Description: Public archive for $siteDisplayName
                    Origin: $siteDisplayName
                    Suite: ${if (flatLayout == true) "stable" else "debian"}
                """.trimIndent(),
            )
            appendLine("MD5Sum:")
            append(md5s)
            appendLine("SHA1:")
            append(sha1s)
            appendLine("SHA256:")
            append(sha256s)
            appendLine("SHA512:")
            append(sha512s)
        }.also { write("Release", it) }
    }
}
