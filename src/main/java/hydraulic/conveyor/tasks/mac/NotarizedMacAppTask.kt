/*
 * Produces a notarized, stapled copy of the signed macOS app bundle. build() copies the bundle
 * from the MacAppTask result into the shell's directory and first tries to staple a ticket that
 * may already exist. Only when none is found does it submit the unnotarized zip, either through an
 * external script or through NotarizationClient, polling until Apple decides or an optional
 * deadline passes. It then retries stapling until that same deadline. Stapling uses LibRCodeSign,
 * or, when zsign is enabled, a ticket fetched over HTTP by CDHash and written into the copy.
 */
package hydraulic.conveyor.tasks.mac

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.mac.AppleServerException
import hydraulic.conveyor.mac.LibRCodeSign
import hydraulic.conveyor.mac.MacBundle
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.runExternalMacSigningCommand
import hydraulic.conveyor.mac.NotarizationClient
import hydraulic.conveyor.mac.RCodeSignException
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.fingerprint

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant

import kotlin.io.path.absolute
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.pathString
import kotlin.math.min

import org.bouncycastle.util.encoders.Base64
import org.tinylog.kotlin.Logger

/**
 * The zip from unnotarizedMacZip is what gets submitted, while the bundle from macApp is what gets
 * copied and stapled.
 */
@MacMachineScope class NotarizedMacAppTask(
    build: ConveyorBuildContext,
    private val unnotarizedMacZip: UnnotarizedMacZipTask,
    private val macApp: MacAppTask,
    private val macConfig: MacConfig,
    private val keys: MacKeys,
    appConfig: AppConfig
) :
    CachedTreeTask(build, 1) {

    /**
     * Null only when the notarization section is missing, which getTaskUnavailability reports
     * first, so the later !! uses rely on that check having passed.
     */
    private val credentials: MacConfig.NotarizationConfig? = macConfig.notarization
    private val useZSign = appConfig.useZSign

    /**
     * Takes the first credential kind present: API key, then legacy, then external script. For the
     * API key, only a fingerprint of the private key file enters the text, so a different key
     * changes the cache key without its contents appearing there.
     */
    private val credentialsSummary = credentials?.appStoreConnectApiKey?.let {
        """
            Key ID: ${it.keyId}
            Issuer ID: ${it.issuerId}
            Private key fingerprint: ${it.privateKey.verifyIsExistingFile().fingerprint()}
        """
    } ?: credentials?.legacy?.let {
        """
            Team ID: ${it.teamID}
            Apple ID: ${it.appleID}
        """.trimIndent()
    } ?: run {
        // Also reached when credentials is null, in which case the summary names a null script.
        val script = credentials?.external?.script
        """
            External notarization script: $script
        """.trimIndent()
    }
    /**
     * Null means no deadline. build turns this into one deadline that both the approval wait and
     * the stapling retries share.
     */
    private val notarizationTimeout = credentials?.control?.timeoutSeconds?.let { Duration.ofSeconds(it.toLong()) }
    /**
     * Lazy so that the !! runs only when the value is read, not at construction, when credentials
     * may still be null.
     */
    private val bestEffortStapling by lazy {
        credentials!!.control.bestEffortStapling
    }

    /**
     * Checks run in order and the first match wins, so a missing notarization section is reported
     * even if signing is also off.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? = when {
        macConfig.notarization == null ->
            BuildTask.DisabledByConfiguration(
                "app.mac.notarization",
                "The app.mac.notarization section is required, try setting app.mac.sign = false"
            )
        !macConfig.signingRequested ->
            BuildTask.DisabledByConfiguration("app.mac.sign")
        macConfig.isSelfSigned ->
            BuildTask.Unavailable("You cannot notarize self-signed applications. Please provide an Apple Developer certificate to proceed, or set app.mac.sign = false")
        !keys.canNotarizeQuick -> BuildTask.Unavailable("No signing key has been supplied.")
        else -> null
    }

    /**
     * The summary goes in through %s after trimIndent, so its own indentation is left untouched.
     * Any change to credentials, stapling mode or timeout yields a different key.
     */
    override fun getCacheKey() =
        """
        Submitting app for approval by Apple (notarization).        
        %s
        ${if (bestEffortStapling) "Stapling: best-effort" else "Stapling: enforced"}
        ${if (notarizationTimeout == null) "No timeout set" else "Timeout: ${notarizationTimeout.toSeconds()} seconds"}
        """.trimIndent().format(credentialsSummary)

    override fun build(shell: Shell) {
        val zipFile = unnotarizedMacZip.result

        // single throws unless exactly one .app entry exists in the result root.
        val appDir = macApp.result.root.listDirectoryEntries().single { it.name.endsWith(".app") }

        val appBundleName = appDir.fileName
        // Stapling writes into this copy, never into the MacAppTask output.
        val appBundleCopy = with(shell) {
            cp(appDir, appBundleName.toString())
            dir() / appBundleName!!
        }

        // A ticket that can already be stapled makes submission unnecessary, so the task ends
        // here.
        if (staple(appBundleCopy))
            return

        // The deadline is fixed before submission, so the approval wait and the stapling retries
        // together use up one timeout.
        val timeout = notarizationTimeout?.let { Instant.now() + it }
        notarize(zipFile, timeout)

        val stapled = progressTask("Stapling notarization ticket") {
            tryStaplingWithDeadline(appBundleCopy, timeout)
        }

        if (!stapled) {
            if (bestEffortStapling) {
                PrintUtils.warnOnce("Unable to staple your app with the notarization ticket. Your app will be generated without it, as app.mac.best-effort-stapling was set to true.")
            } else {
                // With no timeout and non-external credentials, error() throws
                // IllegalStateException instead of the UserError below.
                val timeoutDescriptor =
                    if (timeout != null)
                        " after the specified timeout (${notarizationTimeout!!.toSeconds()} seconds)."
                    else if (credentials!!.external != null)
                        ". Make sure your script waits for the notarization to complete."
                    else
                        error("Notarization ticket not found")
                throw UserError(
                    "Could not locate the notarization ticket to staple your app" + timeoutDescriptor
                )
            }
        }
    }

    /**
     * Returns true on the first successful staple. With no deadline it makes exactly one attempt.
     * Otherwise it sleeps min(remaining, 30 s) between tries: with 45 s left it sleeps 30 s, then
     * 15 s, then one last attempt finds no time left and returns false.
     */
    private fun tryStaplingWithDeadline(appDir: Path, timeout: Instant?): Boolean {
        while (true) {
            if (staple(appDir))
                return true
            if (timeout == null)
                return false
            val remainingTime = Duration.between(Instant.now(), timeout)
            if (remainingTime.isNegative or remainingTime.isZero)
                return false
            val interval = min(remainingTime.toMillis(), 30_000L)
            Logger.debug {
                "Will retry stapling after ${"%.2f".format(interval / 1000.0)} seconds"
            }
            Thread.sleep(interval)
        }
    }

    /**
     * The external branch returns as soon as the script finishes, with no polling, so stapling
     * only succeeds if the script waited for approval.
     */
    private fun notarize(zipFile: Path, timeout: Instant?) {
        credentials!!

        credentials.external?.let {
            shell().runExternalMacSigningCommand(
                it.script, it.obj, mapOf("ZIP" to zipFile.absolute().pathString),
                "Executing notarization script",
            )
            return
        }

        // Create a client for Apple's notarization service.
        val service = if (credentials.appStoreConnectApiKey != null) {
            // An API key takes precedence over legacy Apple ID credentials, and the legacy !!
            // assumes one of the two is set whenever no script is configured.
            credentials.appStoreConnectApiKey.let {
                NotarizationClient(it.keyId, it.issuerId, it.privateKey, progressTracker)
            }
        } else credentials.legacy!!.let {
            NotarizationClient(it.appleID, it.teamID, it.appSpecificPassword, progressTracker)
        }
        // Errors are mapped in order: an UNAUTHENTICATED message becomes a credentials error, any
        // other status of 400 or above becomes a retry hint, and lower statuses are rethrown
        // unchanged.
        val submissionID = try {
            service.notarize(zipFile)
        } catch (e: AppleServerException) {
            Logger.debug { "Apple Server Exception: ${e.stackTraceToString()}" }
            if (e.message?.contains("UNAUTHENTICATED") == true) {
                throw UserError("Apple notarization servers reported that the supplied credentials aren't valid. Please double check your `app.mac.notarization config`. You might need to refresh your credentials. See https://conveyor.hydraulic.dev/redir/notarization for instructions.")
            } else if (e.statusCode >= 400) {
                throw UserError("Apple notarization servers returned errors despite retries (HTTP ${e.statusCode}). This happens sometimes. Please try again in a few minutes.")
            } else {
                throw e
            }
        }

        // Wait until Apple approves or disapproves the request.
        progressTask("Waiting for approval") {
            // Polls every 5 s. A status of true means approved, false means rejected, and null
            // keeps waiting.
            while (true) {
                if (timeout != null && Instant.now() > timeout) {
                    Logger.debug { "Timed out waiting for notarization approval." }
                    // Ends the wait without an error. The later stapling attempt, which then has
                    // no time left, is what reports the failure.
                    return
                }

                val status = service.status(submissionID)
                if (status == true) {
                    break // success
                } else if (status == false) {
                    // The issue log is fetched only on rejection, to list Apple's reasons in the
                    // error.
                    val log = service.fetchIssueLog(submissionID)
                    val issuesList = log.issues?.bulletedList() ?: "<no issues found, consult log>"
                    throw UserError("Apple did not approve the notarization request for submission ${submissionID}.\n" + issuesList)
                }

                Thread.sleep(5_000L)
            }
        }
    }

    /**
     * Returns false only when no ticket exists yet. An RCodeSignException with NOT_FOUND signals
     * that case, other RCodeSign errors propagate, and an IOException becomes a UserError.
     */
    private fun staple(appDir: Path): Boolean = if (!useZSign) {
        try {
            LibRCodeSign.staple(appDir)
            true
        } catch (e: RCodeSignException) {
            if (e.message?.contains("NOT_FOUND") ?: false) false
            else throw e
        } catch (e: IOException) {
            throw UserError(e)
        }
    } else {
        // CDHashes are read from the original bundle's attributes, found beside macApp's result
        // root, not from the copy.
        val realAppDir = macApp.result.root.listDirectoryEntries().single { it.name.endsWith(".app") }
        val macBundle = MacBundle.from(realAppDir)
        val tmpDir = realAppDir.parent.parent
        val attrs = tmpDir.resolve("attrs")
        macBundle.loadAttributes(attrs).cdHashes.let {
            // An empty map means no signing attributes were recorded, so there is nothing to look
            // up.
            if (it.isEmpty()) error("Bundle $realAppDir wasn't signed by Conveyor?")
            it
        }.let { cdHashes ->
            val cdHash = cdHashes["amd64"] ?: cdHashes.entries.first().value
            getGatekeeperTicket(cdHash)?.let { ticket ->
                Files.write(appDir.resolve("Contents").resolve("CodeResources"), ticket)
                true
            } ?: false
        }
    }

    /**
     * Sends a JSON lookup by POST to the endpoint in the conveyor.gatekeeper-ticket-lookup system
     * property, or to the built-in default if it is unset. Any status other than 200 throws. A
     * body containing NOT_FOUND returns null. Otherwise the text after the first "value" : " up to
     * the next quote is Base64-decoded, and any failure there is reported as an
     * AppleServerException with status 200.
     */
    private fun getGatekeeperTicket(cdHash: String): ByteArray? {
        Logger.debug { "Attempting to retrieve GateKeeper ticket for CDHash $cdHash" }
        val requestBody = """
            {
              "records": [
                {
                  "recordName": "2/2/$cdHash"
                }
              ]
            }
        """.trimIndent()
        // A new client is created on every call, including each stapling retry.
        val httpClient = HttpClient.newHttpClient()
        val response = httpClient.send(
            HttpRequest.newBuilder(
                URI.create(System.getProperty("conveyor.gatekeeper-ticket-lookup")
                    ?: "https://api.apple-cloudkit.com/database/1/com.apple.gk.ticket-delivery/production/public/records/lookup")
            )
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build(),
            HttpResponse.BodyHandlers.ofString()
        )
        if (response.statusCode() != 200) {
            throw AppleServerException(response.statusCode(), response.body())
        }
        Logger.debug { "Received from GateKeeper:\n${response.body()} " }
        return try {
            response.body().let { body ->
                if (body.contains("NOT_FOUND")) null
                else Base64.decode(body.substringAfter("\"value\" : \"").substringBefore('"'))
            }
        } catch (_: Exception) {
            throw AppleServerException(200, "Could not parse GateKeeper response: ${response.body()}")
        }
    }
}
