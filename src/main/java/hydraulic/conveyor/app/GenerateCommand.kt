/*
 * Creates a new project by copying a bundled template into a fresh directory and then rewriting
 * placeholder names inside the copy. Each subcommand passes a template name, follow-up
 * instructions and an edit lambda to generateSample. That method derives every name from the
 * reverse DNS string in prepare, clears or creates the target in outputDirSafetyCheck, copies the
 * template and changes the Shell into it. Because of that change of directory, every later
 * relative path, including those in the lambdas, resolves inside the new project. A finally block
 * marks the result, which lets a later run recognise an unmodified earlier output and replace it.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinWithCasingStyle
import hydraulic.kotlin.utils.text.splitByStyle
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError

import java.nio.file.Path

import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name

import org.tinylog.kotlin.Logger

import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import picocli.CommandLine.ParentCommand

@Command(
    name = "generate",
    mixinStandardHelpOptions = true,
    description = ["Generates sample projects from a template, pre-configured to use Conveyor."]
)
class GenerateCommand {
    class GenerateOpts {
        @Option(
            names = ["--display-name"],
            paramLabel = "\"Project Name\"",
            description = ["The application name users will see in the UI. Derived from the RDNS name if not specified."]
        )
        var displayName: String? = null

        @Option(
            names = ["--output-dir"],
            paramLabel = "DIR",
            description = ["The directory in which to place the project. Defaults to the last component of the rdns name."]
        )
        var outputPath: Path? = null

        @Parameters(
            description=["A reverse DNS name to identify the project (e.g. com.example.my-cool-project). When you use io.github.username.projectname the generated project will be configured for GitHub Releases and Pages automatically."],
            paramLabel = "<rdns>",
            index = "0",
            arity = "0..1"
        )
        var rdnsNameParam: String? = null

        // Hidden alternative to the positional rdns parameter.
        @Option(
            names = ["--rdns"],
            paramLabel = "com.foo.project-name",
            description = ["A reverse DNS name to identify the project (e.g. com.example.my-cool-project)"],
            hidden = true
        )
        var rdnsNameOld: String? = null

        /**
         * The positional argument takes precedence over the hidden --rdns option, and a UserError
         * is thrown when neither is given. Every read re-evaluates this, so each caller can hit
         * that error.
         */
        val rdnsName: String get() {
            return rdnsNameParam ?: rdnsNameOld ?: throw UserError("Please specify a reverse DNS name as an additional command line parameter.")
        }
    }

    @ParentCommand
    lateinit var parent: Conveyor

    @Command(
        name="cmake",
        mixinStandardHelpOptions = true,
        description = ["Creates a template C++ app that uses OpenGL and CMake."]
    )
    fun cmake(@Mixin opts: GenerateOpts) {
        // Every occurrence of gl_cmake in CMakeLists.txt becomes the project name, because edit
        // replaces all matches.
        generateSample("cmake", opts, listOf("Open the README.md file")) { shell, names ->
            shell.edit("CMakeLists.txt", "gl_cmake", names.projectName)
        }
    }

    @Command(
        name = "compose",
        mixinStandardHelpOptions = true,
        description = ["Creates a template Jetpack Compose for Desktop project that uses Gradle and Conveyor together."]
    )
    fun compose(@Mixin opts: GenerateOpts) {
        generateSample("compose", opts, listOf("./gradlew jvmJar", "conveyor make site")) { shell, names ->
            shell.edit("build.gradle.kts", "com.example", names.groupName)
            shell.edit("settings.gradle.kts", "rootProject.name = \"compose-desktop\"",
                "rootProject.name = \"${names.projectName}\"")
        }
    }

    @Command(
        name = "javafx",
        mixinStandardHelpOptions = true,
        description = ["Creates a template JavaFX project that uses Gradle and Conveyor together."]
    )
    fun javafx(@Mixin opts: GenerateOpts) {
        generateSample("javafx", opts, listOf("./gradlew jar", "conveyor make site")) { shell, names ->
            shell.mkdir("src/main/java/${names.javaPackageDir}")
            shell.mkdir("src/main/resources/${names.javaPackageDir}")

            // The package is rewritten before the directories are moved, so the paths returned by
            // find still point at the original locations. For com.example.my-app the package
            // becomes com.example.myapp and the directory becomes com/example/myapp.
            for (path in shell.find("src/main/**"))
                shell.edit(path, "com.example.javafxapp", names.javaPackageName)

            shell.mv("src/main/java/javafxapp", "src/main/java/${names.javaPackageDir}")
            shell.mv("src/main/resources/javafxapp", "src/main/resources/${names.javaPackageDir}")
            shell.edit("build.gradle", "com.example.javafxapp", names.javaPackageName)
            shell.edit("build.gradle", "group 'com.example'", "group '${names.groupName}'")
            shell.edit("settings.gradle", "rootProject.name = \"javafx-app\"",
                "rootProject.name = \"${names.projectName}\"")
        }
    }

    @Command(
        name = "electron",
        mixinStandardHelpOptions = true,
        description = ["Creates a minimal hello world Electron project."]
    )
    fun electron(@Mixin opts: GenerateOpts) {
        generateSample("electron", opts, listOf("npm install", "conveyor make site")) { sh, names ->
            sh.edit("package.json", "\"name\": \"template-app\",", "\"name\": \"${names.projectName}\",")
            sh.edit("conveyor.conf", "rdns-name = com.example.template-app", "rdns-name = ${names.rdnsName}")
            // If --display-name was not given, the title in index.html gets the same derived
            // display name that conveyor.conf receives.
            sh.edit("index.html", "Template App", opts.getDisplayName(names))
        }
    }

    private fun generateSample(sampleName: String, opts: GenerateOpts, instructions: List<String>,
                               body: (shell: Shell, names: Names) -> Unit) {
        // The Shell is closed by use even when generation throws.
        Shell.at(Path.of(".")).use { shell ->
            shell.trackProgressWith(parent.progressTracker)

            val (outputPath, names) = prepare(opts)
            // This runs before the copy and may delete a directory produced by an earlier run.
            outputDirSafetyCheck(shell, outputPath)

            val conveyorDir = Path.of(System.getProperty("app.dir"))
            val source = with(shell) { conveyorDir / "project-templates" / sampleName }
            // Fails with IllegalStateException if the application has no template with this name.
            check(source.exists())
            shell.cp(source, outputPath)
            try {
                // Make sure the copied template is writable.
                shell.chmod(outputPath, "u+w", "u+w", recursive = true)
                shell.cd(outputPath)
                // Drop any IDE project directory shipped with the template.
                shell.rm(".idea")
                body(shell, names)
                // These three conveyor.conf placeholders are replaced with quoted values for every
                // template, after the template-specific edits.
                shell.edit("conveyor.conf", "display-name = Template App", "display-name = \"${opts.getDisplayName(names)}\"")
                shell.edit("conveyor.conf", "fsname = template-app", "fsname = \"${names.projectName}\"")
                shell.edit("conveyor.conf", "rdns-name = com.example.template-app", "rdns-name = \"${names.rdnsName}\"")
                // The tree is captured before the GitHub setup, so files written there, such as
                // .gitignore, are not listed.
                val tree = shell.tree()
                println(tree)
                maybeSetupForGitHub(shell, names)
                println()
                println(MimeTypedString.markdown("A project directory has been generated for you at `$outputPath`. Now run:"))
                // Every instruction is prefixed with "1. ". Markdown renumbers ordered lists, so
                // the steps still display in sequence after the cd step.
                println(MimeTypedString.markdown("1. cd ${outputPath.name}\n" + instructions.bulletedList(prefix = "1. ")))
            } finally {
                // The directory is marked even when editing fails part way, and a marking failure
                // is only logged so it cannot hide the original exception.
                try {
                    shell.mark(".", "sample-project", Shell.MarkType.METADATA)
                } catch (e: Exception) {
                    Logger.warn(e, "Could not mark generated project directory.")
                }
            }
        }
    }

    private fun maybeSetupForGitHub(shell: Shell, names: Names) {
        // The regex is unanchored and requires two dot-free segments after io.github. For example,
        // io.github.user.my-app yields username "user" and repo "my-app". Any other name leaves
        // the project untouched.
        val (username, repo) = Regex("""io\.github\.([-\w]+)\.([-\w]+)""")
            .find(names.rdnsName)
            ?.destructured
            ?: return

        val lines = shell.readLines("conveyor.conf").toMutableList()

        // Replace the site base URL line with a GitHub configuration block.
        val siteStart = lines.indexOfFirst { "site.base-url" in it }
        // The template's conveyor.conf must contain a site.base-url line, otherwise an
        // IllegalStateException is thrown.
        check(siteStart >= 0)
        lines.removeAt(siteStart)

        // The block is inserted where the removed line was. trimMargin strips everything up to the
        // "|" margins, and ${"$"} emits a literal ${env.GITHUB_TOKEN} so that the config file, not
        // Kotlin, substitutes the environment variable.
        lines.addAll(
            siteStart, """
            |  
            |  // When the version control system URL is pointed at github.com, 
            |  // github releases and pages are used automatically. You just need
            |  // an API token.
            |  vcs-url = github.com/$username/$repo
            |  license = Apache 2
            |  site {
            |    github {
            |      // Token looks like "github_pat_SOME_TOKEN_VALUE"
            |      oauth-token = ${"$"}{env.GITHUB_TOKEN}
            |      pages-branch = gh-pages
            |    }
            |  }
            |""".trimMargin().splitToLineList()
        )

        shell.write("conveyor.conf", lines)
        // This keeps the output directory out of the initial commit.
        shell.write(".gitignore", "output")

        // Init a local git repository.
        try {
            // A failing git command only produces a logged error and a warning. The success
            // message below is printed either way.
            shell.invoke("""
            git init -b master
            git remote add origin git@github.com:$username/$repo.git
            git add *
            git commit -m "Initial commit"
            """)
        } catch (ex: SubprocessFailed) {
            Logger.error("Could not initialize git repository: ${ex.message}   [${ex.errorCode}]")
            PrintUtils.printWarning("Could not initialize new git repository (exit code ${ex.errorCode}).")
        }
        PrintUtils.printInfo("Configured project for GitHub.")
    }

    /**
     * These values are computed once in prepare and shared by the edit lambdas, the conveyor.conf
     * rewrite and the GitHub setup.
     */
    private data class Names(
        val rdnsName: String,
        val javaPackageDir: String,
        val javaPackageName: String,
        val groupName: String,
        val projectName: String
    )

    /**
     * An explicit --display-name wins. Otherwise a kebab-case project name such as my-cool-project
     * becomes MyCoolProject, and any PascalCase name is then converted to natural title case. A
     * name matching neither style is used as is.
     */
    private fun GenerateOpts.getDisplayName(names: Names) = displayName ?: run {
        var name = names.projectName
        if (CasingStyle.KEBAB_CASE.match(name))
            name = name.splitByStyle(CasingStyle.KEBAB_CASE).joinWithCasingStyle(CasingStyle.PASCAL_CASE)
        if (CasingStyle.PASCAL_CASE.match(name))
            name = name.toCasingStyle(CasingStyle.NATURAL_TITLE_CASE)
        name
    }

    /**
     * The character check runs first. An empty string passes it because all() on no characters is
     * true, so the blank check that follows is what rejects it. For com.example.my-cool-project,
     * the project is my-cool-project, the group is com.example, the package is
     * com.example.mycoolproject and the directory is com/example/mycoolproject.
     */
    private fun prepare(opts: GenerateOpts): Pair<Path, Names> {
        UserError.verify(
            opts.rdnsName.all { it.isLetterOrDigit() || it == '.' || it == '-'},
            "The rDNS name must consist only of letters, digits, dots and dashes."
        )
        UserError.verify(opts.rdnsName.isNotBlank(),
            "RDNS name must be specified (use something like com.example.myproject if unsure what to put here)"
        )
        val pieces = opts.rdnsName.split('.')
        val projectName = pieces.last()
        // A name without dots, such as myapp, has nothing left after dropLast, so the group falls
        // back to the whole name.
        val groupName = pieces.dropLast(1).joinToString(".").takeIf { it.isNotBlank() } ?: opts.rdnsName

        PrintUtils.printInfo("Generating sample project $projectName")

        // The default path is relative to the working directory.
        val outputPath = opts.outputPath ?: Path.of(projectName)
        return Pair(outputPath, Names(
            rdnsName = opts.rdnsName,
            javaPackageDir = pieces.joinToString("/") { it.replace("-", "") },
            javaPackageName = pieces.joinToString(".") { it.replace("-", "") },
            groupName = groupName,
            projectName = projectName
        ))
    }

    /**
     * String.replace changes every match and leaves the file unchanged when the text is absent, so
     * a missing placeholder raises no error.
     */
    private fun Shell.edit(path: String, toReplace: String, replaceWith: String) {
        write(path, read(path).replace(toReplace, replaceWith))
    }

    /**
     * This overload accepts the Path values returned by Shell.find.
     */
    private fun Shell.edit(path: Path, toReplace: String, replaceWith: String) {
        write(path, read(path).replace(toReplace, replaceWith))
    }

    /**
     * There are three outcomes. A missing path is created. A path marked as a sample project that
     * is unchanged since the mark is deleted so the copy starts fresh. Anything else, including a
     * regular file, an unmarked directory or a modified one, stops with a UserError.
     */
    private fun outputDirSafetyCheck(shell: Shell, dir: Path) {
        if (!dir.exists()) {
            dir.createDirectories()
        } else {
            UserError.verify(dir.isDirectory(), "Output path already exists and isn't a directory.")
            if (shell.marked(dir, "sample-project")) {
                // Double check it hasn't been modified.
                if (shell.modifiedSinceMark(dir, "sample-project", false))
                    throw UserError("The output path $dir has been modified since a project was last created there.")
                shell.rm(dir)
            } else {
                throw UserError("Output directory already exists and wasn't created by Conveyor.")
            }
        }
    }
}
