/*
 * Builds a directory of Windows root certificates for certificate chain verification. It fetches
 * the root store cab, extracts authroot.stl and turns it into certificate URLs. It then deletes
 * both archive files and downloads every certificate in parallel into the output. The verifier is
 * built lazily from the resulting directory entries, so it needs a finished build. The task is
 * unavailable unless verify-certificate-chain is enabled.
 */
package hydraulic.conveyor.tasks.win

import dorkbox.cabParser.CabParser

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.conveyor.win.authrootSTLToCertificateURLs
import hydraulic.conveyor.win.windowsRootStoreURL
import hydraulic.conveyor.win.signing.WindowsCertificatePathVerifier
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.shell.impl.WaitingForRetryProgress
import hydraulic.utils.concurrency.safeParallelForEachWithProgress

import java.net.URI

import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.listDirectoryEntries

import org.tinylog.kotlin.Logger

@BaseScope
class WindowsRootCertificatesTask(
    build: ConveyorBuildContext,
    config: AppConfig,
) : ConveyorLayoutTreeTask(build, 4) {
    /**
     * A missing windows section counts as disabled.
     */
    private val enabled = config.windows?.verifyCertificateChain ?: false

    val verifier: WindowsCertificatePathVerifier by lazy {
        // The second argument is true unless the internal.use-new-sectigo-root path exists in the
        // config.
        WindowsCertificatePathVerifier(result.listDirectoryEntries(), !config.config.hasPath("internal.use-new-sectigo-root"))
    }

    override fun calculateImports() {
        importURL(URI("${windowsRootStoreURL}authrootstl.cab"), allowInsecureHTTP = true)
    }

    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        // Unavailability reported by the parent takes precedence over the configuration check.
        return super.getTaskUnavailability() ?: (BuildTask.DisabledByConfiguration("app.windows.verify-certificate-chain").takeIf { !enabled })
    }

    override fun build(shell: Shell) {
        // The parent build performs the URL import, which puts the cab in the build directory.
        super.build(shell)
        val buildPath = shell.dir()
        val cabfile = shell.path("./authrootstl.cab")
        val certStoreFile = shell.path("./authroot.stl")

        shell.mv(with(shell) { buildPath / "authrootstl.cab" }, cabfile)

        cabfile.inputStream().buffered().use { inputStream ->
            val parser = CabParser(inputStream, shell.dir().toFile())
            parser.extractStream()
        }

        // The cab extraction must have produced authroot.stl before any URLs can be read from it.
        check(certStoreFile.exists())
        val urls = authrootSTLToCertificateURLs(certStoreFile)
        // Both archive files are removed so that only downloaded certificates remain in the output
        // the verifier lists.
        shell.rm(cabfile)
        shell.rm(certStoreFile)

        shell.wgetOptions.connectTimeoutSeconds = 60
        shell.wgetOptions.maxRetries = Integer.MAX_VALUE // Keep retrying until every certificate has been fetched.
        urls.safeParallelForEachWithProgress(shell.progressTracker, "Downloading Windows root certificates") { url ->
            Logger.debug { "Fetching Windows certificate URL $url" }
            // A warning is printed only while waiting before the first retry of a download that
            // has made no progress.
            shell.trackProgressWith { report ->
                if (report is WaitingForRetryProgress && report.completed == 0L) {
                    PrintUtils.warnOnce("Failed to download $url, will retry until successful.")
                }
            }
            shell.wget(url)
        }
    }
}
