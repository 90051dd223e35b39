/*
 * Produces a JVM runtime for one target machine by running jlink from a separate linker JDK
 * against the modules supplied by a per-platform JDK. The request holding that JDK, the module
 * paths and the base flags is built lazily on first use by the cache key, the release-info flag or
 * the link step. After linking, any additional CA certificates are imported into the runtime's
 * cacerts with keytool. On macOS the runtime is then moved into a Contents/Home bundle layout.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.InputDefinition
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.DiskCacheable
import hydraulic.kotlin.utils.singleEntry
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import java.io.File
import java.nio.file.Path

/** Task that runs jlink to produce a JVM runtime for a target machine. */
class LinkJVMComponent(
    private val appConfig: AppConfig,
    private val linkerJDKTask: LinkerJDKTask,
    private val machine: Machine,
    private val type: String,
    private val requestCallback: () -> Request
) : BuildTask, DiskCacheable<JDK> {
    override fun getVersion() = 1

    interface Request {
        val jdk: JDK
        val modulePaths: Set<Path>
        val jlinkFlagsBase: List<String>
    }

    /**
     * A null or empty result makes getTaskUnavailability report the task as unavailable.
     */
    private val jvmInputs: List<InputDefinition>? = run {
        appConfig.jvm.inputsFor(machine)
    }

    private val additionalCACerts = appConfig.jvm.additionalCACerts

    /**
     * The callback runs at most once, on the first read of request.value.
     */
    private val request = lazy(requestCallback)

    override fun getTaskUnavailability() =
        if (jvmInputs.isNullOrEmpty()) BuildTask.Unavailable("No JVM inputs for $machine") else null

    /**
     * Quotes each flag, e.g. base ["--strip-debug"] plus config ["--compress=2"] gives
     * "'--strip-debug' '--compress=2'". The same string goes into both the cache key and the jlink
     * command, so the key reflects the exact flags passed.
     */
    private val inputInvariantFlagsStr: String
        get() = (request.value.jlinkFlagsBase + appConfig.jvm.jlinkFlags).joinToString(" ") { "'$it'" }

    /**
     * The %s slot becomes a bulleted certificate list, or an empty string when there are no extra
     * certificates, so the key changes when certificates change.
     */
    override fun getCacheKey(): String {
        return """
        Linking a $type for Java ${request.value.jdk.javaVersion} targeting $machine
        
        $ jlink $inputInvariantFlagsStr
        %s
        """.trimIndent().format(
            if (additionalCACerts.isEmpty()) "" else "Additional CA certs:\n" + additionalCACerts.bulletedList()
        )
    }

    override fun getTaskDisplayName() = "Linked $type ${taskExtraData["display-label"]}"

    /**
     * Builds the --release-info value, e.g. modules java.base and java.sql for Java 17 on Linux
     * give "add:MODULES=java.base java.sql:JAVA_VERSION=17:OS_NAME=Linux:OS_ARCH=" followed by the
     * CPU identifier. Any other OS throws.
     */
    private val releaseFileFlag: String
        get() = "add:MODULES=${request.value.jdk.modulesForLinking.joinToString(" ")}" +
            ":JAVA_VERSION=${request.value.jdk.javaVersion}" +
            ":OS_NAME=${when (request.value.jdk.machine.os) {
                OperatingSystems.macOS -> "Darwin"
                OperatingSystems.Linux -> "Linux"
                OperatingSystems.Windows -> "Windows"
                else -> error("Unreachable: ${request.value.jdk.machine.os}")
            }}" +
            ":OS_ARCH=${request.value.jdk.machine.cpu.identifier}"

    override fun build(shell: Shell) {
        runJLink(shell)
    }

    fun runJLink(shell: Shell): Path = with(shell) {
        // Throws IllegalStateException when there is nothing to link.
        check(request.value.jdk.modulesForLinking.isNotEmpty())

        val jdk = shell.path("jdk")

        // Module paths are joined with the host's path separator, ':' on Unix and ';' on Windows.
        val linkFlags = "-v --module-path '${request.value.modulePaths.joinToString(File.pathSeparator)}' " +
                "--output '$jdk' " +
                "--release-info '$releaseFileFlag' " +
                inputInvariantFlagsStr

        // Now run jlink using the downloaded linker JDK, on the inputs provided by the per-platform JDK.
        val stdoutLines = mutableListOf<String>()
        try {
            shell.runOptions.logWarningOnFailure = false
            // Output lines are collected into stdoutLines so that the catch block can turn the
            // first line into a readable error.
            shell.invoke("'${linkerJDKTask.result.path!!.div("bin").div("jlink")}' $linkFlags >arg:1 >log:trace", stdoutLines)
        } catch (e: SubprocessFailed) {
            val firstLine = stdoutLines.firstOrNull() ?: "<no output>"
            val err = firstLine.removePrefix("Error: ")
            if (err.contains("differs to expected hash")) {
                throw UserError("Sorry, when using JDK11 Conveyor only supports 11.0.16 or higher due to a JMOD " +
                        "format change released in that version. Please switch to a newer JDK11 build.")
            }
            // For example, "Module foo.bar not found, required by app" gives missingModule
            // "foo.bar" and whoAsked "app".
            Regex("""^Module ([a-zA-Z0-9.]+) not found, required by (.*)$""").matchEntire(err)?.let {
                val missingModule = it.groupValues[1]
                val whoAsked = it.groupValues[2]
                throw UserError("JLinking failed. $missingModule was required by $whoAsked but wasn't in the " +
                        "module graph. Most likely $missingModule is an auto-module, which can't be processed " +
                        "by jlink. Try removing $whoAsked from the `app.jvm.modules` list.")
            }
            // Any failure not matched above is wrapped, keeping the original cause.
            throw LinkException("Could not jlink: $err", e)
        }

        if (additionalCACerts.isNotEmpty()) {
            try {
                // Each certificate is imported under its own alias into the linked runtime's
                // lib/security/cacerts.
                additionalCACerts.forEach { cert ->
                    shell.invoke(
                        "'${linkerJDKTask.result.path!!.div("bin").div("keytool")}' " +
                                "-importcert " +
                                "-file '${cert.certificate.toAbsolutePath()}' " +
                                "-keystore '${jdk.resolve("lib/security/cacerts")}' " +
                                "-alias '${cert.alias}' " +
                                "-storepass changeit " +
                                "-noprompt " +
                                ">log:trace"
                    )
                }
            } catch (e: UserError) {
                // A UserError is rethrown unchanged, and a failed keytool run is converted into
                // one.
                throw e
            } catch (e: SubprocessFailed) {
                throw UserError(e)
            }
        }

        // On other platforms the raw jlink output directory is the result.
        if (request.value.jdk.machine.os != OperatingSystems.macOS)
            return jdk

        // On macOS, wrap the linked runtime in a bundle layout.
        shell.cd("macjdk")
        shell.chmod(shell.mkdir("Contents/MacOS"), "", "+x")
        shell.write("Contents/Info.plist", appConfig.jvm.mac.plist)
        // Moving the runtime into the bundle frees the name "jdk" for the rename below.
        shell.mv(jdk, "Contents/Home")
        shell.cd("..")
        shell.mv("macjdk", "jdk")
        // On macOS the returned path is the Home directory inside the bundle, not the bundle
        // itself.
        shell.dir().div("jdk").div("Contents").div("Home")
    }

    /**
     * The cache entry must hold exactly one entry, which is detected as the JDK.
     */
    override fun loadFrom(cacheEntry: Path): JDK = JDK.detect(cacheEntry.singleEntry)

    class LinkException(msg: String, cause: Throwable?) : Exception(msg, cause)
}
