/*
 * Implements a hidden picocli command that detects a project's type, checks the git state, asks
 * the user a few questions and writes a generated conveyor.conf into the project directory. call
 * runs adaptProject, which builds the config text in a StringBuilder and collects follow-up tasks
 * for the user. The shared isGit flag is set inside adaptProject before the git status check and
 * the VCS probe read it, so those steps must stay after it. Every prompt goes through the
 * replaceable prompter. The companion reads the origin remote from .git/config and expands it into
 * candidate license URLs; a license that answers with status 200 is taken as the sign of a public
 * repository.
 */
package hydraulic.conveyor.app

import hydraulic.app.printables.NoTerminalException
import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.braceExpand
import hydraulic.kotlin.utils.text.joinWithCasingStyle
import hydraulic.kotlin.utils.text.splitByStyle
import hydraulic.kotlin.utils.text.splitToLineSequence
import hydraulic.shell.Shell
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import java.nio.file.Path
import java.util.concurrent.Callable
import kotlin.io.path.isDirectory
import org.tinylog.kotlin.Logger
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(name = "adapt",
         mixinStandardHelpOptions = true,
         description = ["Makes a best-effort attempt to adapt a pre-existing project for Conveyor."],
         hidden = true
)
class AdaptCommand : Callable<Int> {
    @Option(names = ["--project-directory", "-p"],
            defaultValue = ".",
            description = ["The directory in which the project is found to adapt."]
    )
    /**
     * Filled by picocli before call runs; defaults to the current directory.
     */
    lateinit var projectDirectory: Path

    @Option(names = ["--just-do-it"],
            description = ["Override the git status check."]
    )
    var justDoIt = false

    // Asks the user a question on the terminal. Can be replaced to supply answers without prompting.
    internal var prompter: (q: Question) -> String = { q ->
        val answer = try {
            PrintUtils.prompt(
                question = q.questionType.question,
                separator = ": ",
                defaultValue = q.default,
                converter = { q.questionType.converter(it)}
            )
        } catch (e: NoTerminalException) {
            throw UserError("This command requires an interactive terminal.")
        }
        UserError.verifyNotNull(answer, "You must answer the question.")
    }

    /**
     * False until adaptProject sets it. checkForUncommittedGitChanges and probeForPublicVCS return
     * early while it is false.
     */
    private var isGit = false

    // Values containing any of these characters are written to the config in quotes.
    private val hoconForbiddenChars = setOf('$', '"', '{', '}', '[', ']', ':', '=', ',', '+', '#', '`', '^', '?', '!', '@', '*', '&', '\\')
    private fun String.hasHoconForbiddenChars() = any { it in hoconForbiddenChars }
    /**
     * Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
     * again: C:\x becomes "C:\\x", and a"b becomes "a\"b". My App has no listed character and is
     * written bare.
     */
    private fun String.maybeQuote() = if (hasHoconForbiddenChars()) "\"${replace("\\", "\\\\").replace("\"", "\\\"")}\"" else this

    /**
     * The file is written only after adaptProject returns, so a UserError from any check or prompt
     * leaves no conveyor.conf behind.
     */
    override fun call(): Int {
        val shell = Shell.at(projectDirectory)
        val result = adaptProject(shell)
        println(Notice.Info("Your ${result.type.displayName} project has been successfully adapted for Conveyor."))
        shell.write("conveyor.conf", result.conf)
        for (task in result.tasks)
            println(Notice.Info(task))
        return 0
    }

    // The generated config text, the steps left for the user to do, and the detected project type.
    data class AdaptResult(val conf: String, val tasks: List<String>, val type: ProjectType)

    /**
     * Writes nothing itself. The config text and task list are returned for the caller to write
     * and print.
     */
    internal fun adaptProject(shell: Shell): AdaptResult {
        val type = detectProjectType(shell)
        checkForUnknownProjectType(type)

        // Whether this is a git repo changes important behaviours.
        //  - We only check for uncommitted changes to the repo if a git repo exists.
        //  - When calculating the default value for VCS url, we only do network requests if we expect the presence
        //    of a git repo.
        isGit = shell.path(".git").isDirectory()

        checkForUncommittedGitChanges(shell)

        val basicQuestions = askBasicQuestions()

        // Steps the user has to carry out themselves after adapting.
        val tasks = mutableListOf<String>()
        /**
         * The icon task is added when icons/ is missing or has no PNG directly inside it.
         */
        if (!shell.exists("icons") || shell.ls("icons/*.png").isEmpty())
            tasks += "Place PNG icon images in the icons/ directory or alter the `app.icons` key."

        val text = StringBuilder()
        when (type) {
            ProjectType.ELECTRON -> {
                val rdnsName = basicQuestions.rdns
                val niceName = basicQuestions.displayName
                val siteURL = basicQuestions.siteURL
                // The app block is left open here so maybeAddVCSURL can append vcs-url inside it.
                // The closing brace is appended after that call.
                text.appendLine("""
                    include required("/stdlib/electron/electron.conf")
                
                    // Import metadata like your fsname, version and which version of Electron to use.
                    package-json {
                      include required("package-lock.json")
                    }
                
                    app {
                      display-name = ${niceName.maybeQuote()}
                      rdns-name = ${rdnsName.maybeQuote()}
                      site.base-url = ${siteURL.maybeQuote()}
                      icons = "icons/icon-*.png"
                """.trimIndent())
            }
            else -> TODO("Unimplemented project type: $type")
        }

        maybeAddVCSURL(shell, text)
        text.appendLine("}") // terminate app {...}
        return AdaptResult(text.toString(), tasks, type)
    }

    private data class BasicQuestions(val rdns: String, val displayName: String, val siteURL: String)
    private fun askBasicQuestions(): BasicQuestions {
        val rdnsName = prompter(Question(QuestionType.RDNS_NAME, null))
        /**
         * The default display name comes from the last dot-separated part of the reverse DNS name,
         * split at dashes and rejoined in title case, so com.example.my-cool-app offers something
         * like My Cool App.
         */
        val niceName = prompter(Question(QuestionType.DISPLAY_NAME, rdnsName.split('.').last().splitByStyle(CasingStyle.KEBAB_CASE).joinWithCasingStyle(CasingStyle.NATURAL_TITLE_CASE)))
        val siteURL = prompter(Question(QuestionType.SITE_URL, "localhost:8899"))
        return BasicQuestions(rdnsName, niceName, siteURL)
    }

    // Asks for the VCS URL, offering the git origin as the default when it looks public, and adds it to the
    // config unless the answer is "none".
    private fun maybeAddVCSURL(shell: Shell, text: StringBuilder): Boolean {
        with (QuestionType.VCS_URL) {
            // Network probing happens only in a git repository. Otherwise the default is the
            // literal none.
            val defaultAnswer = probeForPublicVCS(shell) ?: "none"
            val answer = prompter(Question(this, defaultAnswer))
            // none is the sentinel for "no VCS URL", so accepting a none default adds no key.
            if (answer != "none")
                text.appendLine("  vcs-url = " + answer.maybeQuote())
        }
        return true
    }

    data class Question(val questionType: QuestionType, val default: String?)

    /**
     * A converter returns a failure carrying a UserError whose message explains the rejection, or
     * a success with the accepted text.
     */
    enum class QuestionType(val question: String, val converter: (String) -> Result<String>) {
        RDNS_NAME("A reverse DNS name that identifies this project", {
            // Non-letters pass this check, so only an upper-case letter fails it: com.Example is
            // rejected.
            val allLowerCase = it.all { c -> !c.isLetterOrDigit() || c.isLowerCase() }
            // Dots, dashes, letters and digits are allowed. For com.my_app the reported character
            // is _.
            val unacceptable = it.toList().filter { c -> !c.isLetterOrDigit() && c != '.' && c != '-' }
            when {
                // The checks run in order (blank, then bad characters, then case), so Com.my_app
                // is rejected for the underscore before its capital letter is reached.
                it.isBlank() -> Result.failure(UserError("You must supply a reverse DNS name. See the tutorial for help if you're unsure what to pick."))
                unacceptable.isNotEmpty() -> Result.failure(UserError("You may not use these characters: ${unacceptable.toSet().joinToString(" ")}"))
                !allLowerCase ->  Result.failure(UserError("Reverse DNS names must consist only of lower case characters, dots and dashes."))
                else -> Result.success(it)
            }
        }),

        DISPLAY_NAME("Display name", { Result.success(it) }),

        SITE_URL("URL where clients will check for updates", {
            AdaptCommand.checkURL(it)
        }),

        VCS_URL("URL to code if open source (e.g. github URL)", {
            AdaptCommand.checkURL(it)
        })
    }

    enum class ProjectType(val displayName: String) {
        ELECTRON("Electron"),
        COMPOSE("Jetpack Compose"),
        JAVAFX("JavaFX Gradle"),
        CMAKE("CMake"),
        UNKNOWN("Unknown")
    }

    private fun checkForUncommittedGitChanges(shell: Shell) {
        if (!isGit) return
        // Porcelain lines beginning with ?? are untracked files. They are ignored, so only changes
        // to tracked files block adapting.
        val changes = shell<List<String>>("git status --porcelain").filter { !it.startsWith("?? ") }
        if (changes.isNotEmpty()) {
            if (!justDoIt)
                throw UserError("You have uncommitted changes, adapting in this state would be a bad idea. Use --just-do-it to override.\n${changes.bulletedList()}")
            else
                PrintUtils.printWarning("You have uncommitted changes. Adaptations will be done on top of existing changes.")
        }
    }

    private fun checkForUnknownProjectType(projectType: ProjectType) {
        if (projectType == ProjectType.UNKNOWN) {
            throw UserError(
                "Unrecognized project type. Sorry, we might not support automatically adapting this language, runtime or build system. We can currently adapt these projects:\n" +
                        ProjectType.values()
                            .filter { it != ProjectType.UNKNOWN }
                            .bulletedList { it.displayName }
            )
        }
    }

    private fun detectProjectType(shell: Shell): ProjectType {
        // Only package.json is checked, so any directory containing one is treated as Electron.
        if (shell.exists("package.json")) {
            return ProjectType.ELECTRON
        }

        return ProjectType.UNKNOWN
    }

    private fun probeForPublicVCS(shell: Shell): String? {
        if (!isGit) return null
        val config = shell.read(".git/config")
        // If the config cannot be parsed, the warning is logged and no default VCS URL is offered.
        val origin = parseGitConfigToRemote(config) ?: run {
            Logger.warn("Failed to parse git config:\n$config")
            return null
        }
        Logger.debug("Located git origin remote $origin")
        // Candidates are fetched one at a time and the search stops at the first 200 response. If
        // none answers 200, the probe returns null.
        val license = gitRemoteToPossibleLicenseURLs(origin).firstOrNull {
            Logger.debug("Trying $it ...")
            shell.stringGET(it).statusCode() == 200
        } ?: return null
        Logger.debug("Found public license file at $license")
        // The SSH form becomes HTTPS. An HTTPS remote is returned unchanged, and any .git suffix
        // is kept.
        return origin.replace("git@github.com:", "https://github.com/")
    }

    companion object {
        internal fun parseGitConfigToRemote(config: String): String? {
            return config
                .splitToLineSequence()
                .dropWhile { it != "[remote \"origin\"]" }.drop(1)
                .takeWhile { !it.startsWith("[") }
                .map { it.trim() }
                .firstOrNull { it.startsWith("url = ") }
                ?.removePrefix("url = ")
                ?.removeSurrounding("\"")
        }

        internal fun gitRemoteToPossibleLicenseURLs(remote: String): List<String> {
            if (!remote.startsWith("https://github.com/") && !remote.startsWith("git@github.com:")) {
                Logger.warn("Didn't know how to look up git remote $remote")
                return emptyList()
            }
            val urlTemplate = (System.getProperty("conveyor.raw-content-base") ?: "https://raw.githubusercontent.com/") +
                    remote
                        .removePrefix("https://github.com/")
                        .removePrefix("git@github.com:")
                        .removeSuffix(".git") +
                    "/{master,main}/LICEN{S,C}E{,.txt,.md}"
            return braceExpand(urlTemplate)
        }

        // Succeeds with the input itself if it parses as a URL.
        private fun checkURL(input: String): Result<String> {
            // Any exception from UserInput.url becomes a failure. On success the original text is
            // returned, not a parsed or normalised form.
            return runCatching { UserInput.url(input) }.map { _ -> input }
        }
    }
}
