package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.singleEntry
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path

/**
 * A task that downloads an AdoptOpenJDK build suitable for use as the linker. This just has to be a build for the
 * host machine rather than the architecture the user wants to target, so we can just pick something
 * sensible rather than making it configurable.
 */
@MachineScope
class LinkerJDKTask(build: ConveyorBuildContext, private val jdkInputs: JDKInputsTask) :
        CachedBuildTask<JDK>(build, 2) {
    private val ver by lazy { jdkInputs.detectedJDK!!.javaVersion.feature() }
    override val downloadsFromNetwork: Boolean
        get() = true
    private val machine get() = Machine.current()

    /**
     * Any CPU outside these three throws on first use of a URL.
     */
    private val arch get() = when (machine.cpu) {
        CPUArchitectures.AMD64 -> "x64"
        CPUArchitectures.AARCH64 -> "aarch64"
        CPUArchitectures.X86 -> "x86"
        else -> throw IllegalStateException("Unsupported CPU architecture " + machine.cpu.displayName)
    }

    // The system property conveyor.linker-jdk-base points the downloads at another server with the same layout.
    private fun url(eaOrGA: String) =
        "${System.getProperty("conveyor.linker-jdk-base") ?: "https://api.adoptium.net/v3/binary/latest/"}$ver/$eaOrGA/${machine.os.identifier}/$arch/jdk/hotspot/normal/eclipse"

    private val ga get() = url("ga")
    private val ea get() = url("ea")

    /**
     * Both URLs are part of the key, so changing the version or the base property invalidates the
     * cache. The null check comes first because reading ver would throw without a detected JDK.
     */
    override fun getCacheKey() = if (jdkInputs.detectedJDK != null)
        """
            Download Java $ver for host machine ${Machine.current()} from Adoptium API:
            General Availability: $ga
            Early Access: $ea
        """.trimIndent()
    else "Unavailable due to bad JVM inputs."

    override fun getTaskDisplayName() = "Download JLink"

    override fun summarizeDependency(dependency: Summarizable): String {
        return if (dependency is JDKInputsTask)
            dependency.detectedJDK?.let { "Java major version ${it.javaVersion.feature()}" } ?: "<no detected JDK>"
        else super.summarizeDependency(dependency)
    }
    override fun build(shell: Shell) {
        if (jdkInputs.detectedJDK == null)   // Might not be unavailable simply because there's no inputs.
            throw UserError("No JDK could be detected in the resolved JVM inputs.")
        downloadAdoptOpenJDK(shell)
    }

    override fun loadFrom(cacheEntry: Path): JDK {
        // A cache entry may hold the JDK at its top level or inside one subdirectory, so detection
        // falls back to the single entry when the first attempt throws.
        return runCatching { JDK.detect(cacheEntry) }
            .getOrElse { JDK.detect(cacheEntry.singleEntry) }
    }

    private fun downloadAdoptOpenJDK(shell: Shell) {
        // Report progress with the last word of each message removed.
        val progress = shell.progressTracker
        shell.trackProgressWith({
            // A null message stays null.
            progress.report(it.immutableReport().withMessage(it.message?.substringBeforeLast(" ")))
        }) {
            // Try GA version first, then early access if the GA version isn't available yet.
            try {
                try {
                    shell.wget(ga)
                } catch (e: Shell.HttpException) {
                    // Only a 404 falls back to early access; any other status, or a failure of the
                    // early access download, ends in the UserError below.
                    if (e.statusCode == 404) {
                        shell.wget(ea)
                    } else throw e
                }
            } catch (e: Shell.HttpException) {
                throw UserError("Could not locate a linker JDK for Java $ver - is this a valid major version? [${e.statusCode}]")
            }
        }
        val archive = try {
            // The download must leave exactly one file here; none or several throws with a listing
            // of what was found.
            shell.ls().single()
        } catch (e: Exception) {
            throw IllegalStateException(
                "The AdoptOpenJDK archive download failed. Found:\n" + shell.ls().joinToString(),
                e
            )
        }

        // The archive unpacks to a subdir like jdk-11.0.6+10, remove that level of hierarchy.
        shell.extractOptions.skipSingleRoot = true

        shell.extract(archive, shell.dir())
        // Deleting the archive leaves only the unpacked JDK in the cache entry.
        Files.delete(archive)
    }
}
