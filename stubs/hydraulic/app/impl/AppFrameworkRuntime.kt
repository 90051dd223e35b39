// Stand-in for the maker's app framework: runs a picocli command line, sets up the log and reports errors.
package hydraulic.app.impl

import dev.progress4j.api.ProgressReport
import hydraulic.app.Application
import hydraulic.app.printables.PrintUtils
import hydraulic.utils.error.UserError
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import picocli.CommandLine
import java.io.PrintWriter
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ResourceBundle
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.system.exitProcess

/** There is no telemetry or crash-report server here: such messages are written to the log file instead. */
object AppFrameworkRuntime {
    @JvmStatic
    var startupNanoTime: Long = System.nanoTime()

    private val redactedTokens = CopyOnWriteArraySet<String>()

    /** Runs the application as the program's entry point and exits with the command's code. */
    @JvmStatic
    fun init(app: Application, metadata: Application.Metadata, args: Array<String>, resources: ResourceBundle?) {
        exitProcess(runFromToolProvider(app, resources, PrintWriter(System.out, true), PrintWriter(System.err, true), *args))
    }

    /** Runs the command with the given streams and returns its exit code. */
    @JvmStatic
    fun runFromToolProvider(app: Application, resources: ResourceBundle?, out: PrintWriter, err: PrintWriter, vararg args: String): Int {
        val cmd = commandLine(app, resources, out, err)
        cmd.setExecutionExceptionHandler { e, _, _ ->
            if (e !is UserError) {
                Logger.error(e)
                if (app.applicationMetadata.crashReportsEnabled)
                    Logger.info { "A crash report for ${app.applicationMetadata.crashReportURI} was written to this log instead of being sent." }
                throw e
            }
            Logger.info(e)
            // The messages of the causes follow, where they add something (such as what a server answered).
            val text = generateSequence(e.cause) { it.cause }.mapNotNull { it.message }.fold(e.message ?: e.toString()) { text, cause -> if (cause in text) text else "$text\n$cause" }
            PrintUtils.printError(redact(text))
            1
        }
        return cmd.execute(*args)
    }

    /** Runs the command for a test: bad arguments and the command's own exceptions are thrown to the caller. */
    @JvmStatic
    fun test(app: Application, resources: ResourceBundle?, args: Array<String>) {
        val cmd = commandLine(app, resources, PrintWriter(System.out, true), PrintWriter(System.err, true))
        val parsed = cmd.parseArgs(*args)
        try {
            cmd.executionStrategy.execute(parsed)
        } catch (e: CommandLine.ExecutionException) {
            throw e.cause as? Exception ?: e
        }
    }

    private fun commandLine(app: Application, resources: ResourceBundle?, out: PrintWriter, err: PrintWriter): CommandLine {
        PrintUtils.out = out
        PrintUtils.err = err
        val cmd = CommandLine(app).setOut(out).setErr(err)
        if (resources != null) cmd.resourceBundle = resources
        cmd.executionStrategy = CommandLine.IExecutionStrategy { parsed ->
            if (parsed.asCommandLineList().none { it.isUsageHelpRequested || it.isVersionHelpRequested })
                startLogging(app)
            CommandLine.RunLast().execute(parsed)
        }
        return cmd
    }

    /** Sends the log of this run to a new file in the application's log directory. */
    private fun startLogging(app: Application) {
        // Libraries that log through java.util.logging only speak up about problems.
        java.util.logging.Logger.getLogger("").level = java.util.logging.Level.WARNING
        if (Configuration.isFrozen()) return
        val dir = Files.createDirectories(app.pathToLogging)
        val name = app.applicationMetadata.name + "-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".log"
        Configuration.set("writer", RedactingFileWriter::class.java.name)
        Configuration.set("writer.file", dir.resolve(name).toString())
        Configuration.set("writer.level", "debug")
        Configuration.set("writer.format", "{date: HH:mm:ss.SSS} {level} [{thread}] {class-name}: {message}")
    }

    internal fun redact(text: String): String = redactedTokens.fold(text) { acc, token -> acc.replace(token, "<redacted>") }

    @JvmStatic
    fun redactToken(token: String) {
        if (token.isNotEmpty()) redactedTokens.add(token)
    }

    @JvmStatic
    fun versionArray(vendor: String, displayName: String, version: String, className: String): Array<String> {
        val location = runCatching { Class.forName(className).protectionDomain.codeSource?.location }.getOrNull()
        return listOfNotNull(
            "$displayName $version",
            "by $vendor",
            "Java ${System.getProperty("java.version")} on ${System.getProperty("os.name")} ${System.getProperty("os.arch")}",
            location?.let { "Loaded from $it" },
        ).toTypedArray()
    }

    /** Prints each new step of work on the standard error stream. */
    @JvmStatic
    fun getDefaultGlobalProgressTracker(): ProgressReport.Tracker {
        var last: String? = null
        return ProgressReport.Tracker { report ->
            val message = report.message
            if (message != null && message != last) {
                last = message
                PrintUtils.err.println("$message…")
            }
        }
    }

    @JvmStatic
    fun submitAsTelemetry(app: Application, channel: String, message: String) {
        Logger.info { "Telemetry for ${app.applicationMetadata.name} (not sent, there is no telemetry server): $channel\n${redact(message)}" }
    }
}
