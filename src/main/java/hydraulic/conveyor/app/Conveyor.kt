package hydraulic.conveyor.app

import com.github.ajalt.mordant.terminal.Terminal
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigResolveOptions
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.parser.ConfigDocumentFactory
import dev.hydraulic.types.machines.Machine
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import hydraulic.app.Application
import hydraulic.app.printables.NoTerminalException
import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigReaders
import hydraulic.config.ExecIncluder
import hydraulic.conveyor.app.licensing.LicenseAuthorizationClient
import hydraulic.conveyor.app.licensing.evidenceFromConfig
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.AppConfigAssembler
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.licensing.protocol.Authorization
import hydraulic.conveyor.licensing.protocol.UsageDomain
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.DelimitedBase64
import hydraulic.cryptography.Keyring
import hydraulic.cryptography.RootEntropy
import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.DefaultBuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.Gettable
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.text.ComparableVersion
import java.io.IOException
import java.io.PrintStream
import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.security.auth.x500.X500Principal
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.writeText
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.tinylog.kotlin.Logger
import picocli.CommandLine.Command
import picocli.CommandLine.Model.CommandSpec
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import picocli.CommandLine.Spec

/**
 * This text is part of every keyring reference made by formatKeyringRef, so changing it changes
 * the reference under which a root key is stored and looked up.
 */
private const val HYDRAULIC_KEYRING_DOMAIN = "Hydraulic Conveyor Root Key"

/** Asks the user to type in a passphrase for their root key. Returns null if nothing was entered. */
fun askPassphrase(msg: String): String? {
    Logger.trace { "Requesting passphrase from user on the console." }
    try {
        val answer: String? = PrintUtils.prompt(
            password = true,
            promptMessage = msg
        )
        // A blank answer counts as no passphrase, so pressing enter in generateKeys leaves the
        // root key unencrypted.
        val result = if (answer.isNullOrBlank()) null else answer
        Logger.trace { "Passphrase entered." }
        return result
    } catch (e: NoTerminalException) {
        // Happens when there is no terminal attached.
        throw UserError("To enter a passphrase you must have an attached console. Check for " +
                "accidental redirection of Conveyor's output, or use the --passphrase flag. If you are running " +
                "Conveyor in a CI system, make sure you're providing your root key and other credentials " +
                "from the defaults.conf file via CI secrets and have set up your config file appropriately." +
                " See https://docs.example/latest/continuous-integration/ for more information.")
    }
}

/** Parses an entropy string, reporting format and passphrase problems as user errors. */
fun parseRootEntropyWithUserErrors(entropy: String, currentPassphrase: String?): RootEntropy =
    try {
        // generateKeys gives the same "conveyor" argument to toWords when it writes the key.
        RootEntropy.parse(entropy, currentPassphrase, "conveyor")
    } catch (e: RootEntropy.FormatException) {
        throw UserError(e)
    } catch (e: CryptographicFiles.PasswordException) {
        throw UserError(e)
    }

/** Returns a reference to the root key stored in the OS keyring for the given path. */
fun formatKeyringRef(p: Path) = "keyring:$HYDRAULIC_KEYRING_DOMAIN|${p}"

/** The root command. [ConveyorApplication] supplies the paths, metadata and progress tracking. */
@Command(subcommands = [LicenseCommand::class, KeysCommand::class, GenerateCommand::class, AdaptCommand::class])
abstract class Conveyor : Application, Runnable {
    /**
     * picocli injects this spec.
     */
    @Spec
    lateinit var spec: CommandSpec

    @Option(names = ["--passphrase"], description = ["The passphrase of your root key, if it is encrypted."], paramLabel = "PASSPHRASE", order = 80)
    var passphrase: String? = null

    /** With no command given, shows the usage. */
    override fun run() {
        spec.commandLine().usage(spec.commandLine().out)
    }

    /** The per-user settings, merged beneath each project's conveyor.conf. */
    val defaultsPath: Path get() = pathToConfiguration.resolve("defaults.conf")

    /** The [AppConfig] of the project in the current directory. */
    val config: Any by lazy { loadConfig(Path.of("conveyor.conf").toAbsolutePath()) }

    /**
     * The project's conveyor.conf must exist. A missing defaults.conf is allowed and adds nothing.
     */
    private fun loadConfig(path: Path): AppConfig {
        UserError.verify(path.exists(), "There is no conveyor.conf in ${path.parent}. Run Conveyor in the directory of your project.")
        // Both files are parsed with the same ExecIncluder in EXECUTE mode.
        val options = ConfigParseOptions.defaults().setIncluder(ExecIncluder(ExecIncluder.Mode.EXECUTE))
        return try {
            // Precedence runs from conveyor.conf, then defaults.conf, then the environment map
            // under `env`.
            val user = ConfigFactory.parseFile(path.toFile(), options.setAllowMissing(false))
            val defaults = ConfigFactory.parseFile(defaultsPath.toFile(), options)
            // Environment variables can be read as ${env.NAME}.
            var initial = user.withFallback(defaults)
                .withFallback(ConfigFactory.empty().withValue("env", ConfigValueFactory.fromMap(System.getenv(), "environment variables")))
            // Unresolved substitutions are allowed here only so the level can be read before
            // reference.conf is merged in. This resolved copy is used for nothing else, and
            // `initial` stays unresolved.
            val level = ConfigReaders.read<Int>(initial.resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true)),
                "conveyor.compatibility-level", Int::class.java) ?: run {
                PrintUtils.warnOnce("$path doesn't set conveyor.compatibility-level, so the current level is used. Add `conveyor.compatibility-level = $CURRENT_COMPATIBILITY_LEVEL` to keep Conveyor's defaults stable across upgrades.")
                // The level is written into the config so the assembler and later readers see the
                // same value that is returned here.
                initial = initial.withFallback(ConfigFactory.parseString("conveyor.compatibility-level = $CURRENT_COMPATIBILITY_LEVEL"))
                CURRENT_COMPATIBILITY_LEVEL
            }
            val static = ConfigFactory.parseResources(Conveyor::class.java, "/reference.conf", ConfigParseOptions.defaults().setAllowMissing(false))
            val assembled = AppConfigAssembler(user.origin(), level).assemble(initial, static)
            // The passphrase is a lambda so nothing is prompted until something asks for it. It
            // checks the assembled app.signing-key to decide whether a prompt is needed.
            AppConfig(assembled, ::rootEntropyFrom) { passphraseFor(ConfigReaders.read(assembled, "app.signing-key", String::class.java)) }
        } catch (e: ConfigException) {
            // Parse, resolve and assembly failures are all reported against the project file path.
            throw UserError("There is a problem with the config in $path:\n${e.message}", e)
        }
    }

    /** The tasks of the project in the current directory; results are cached under --cache-dir. */
    val buildContext: ConveyorBuildContext by lazy {
        val appConfig = config as AppConfig
        // The project root is the working directory, and task results are cached under
        // pathToCache/tasks.
        ConveyorBuildContext(DefaultBuildContext(Path.of("").toAbsolutePath(), DiskCache(pathToCache.resolve("tasks"))), appConfig)
    }

    /** The passphrase given with --passphrase, else asked for if the root key in [setting] is encrypted. */
    private fun passphraseFor(setting: String?): String? = passphrase
        ?: if (setting?.startsWith(RootEntropy.ENCRYPTED_MARKER) == true) askPassphrase("Enter the passphrase of your root key: ") else null

    /** Reads the root key from a setting: the key itself, or `keyring` for the one in the keyring. */
    fun loadRootEntropyAndMaybeAskForPassphrase(setting: String): RootEntropy = rootEntropyFrom(setting, passphraseFor(setting))

    private fun rootEntropyFrom(setting: String, passphrase: String?): RootEntropy {
        // The literal "none" is refused here, before any parsing is tried.
        UserError.verify(setting != "none", "No root key is set up: app.signing-key is 'none'. Run `conveyor keys generate` to make one.")
        // The keyring entry is keyed by the path of defaults.conf, not of conveyor.conf. Any
        // passphrase is ignored for it.
        if (setting == "keyring") return loadRootEntropyFromKeyring(defaultsPath)
        return parseRootEntropyWithUserErrors(setting, passphrase)
    }

    /** The OS keyring, or null where none is set up. */
    val keyring: Keyring? get() = Keyring.takeIf { it.isSetUp }

    /** The root key that `keys migrate-to-keyring` stored for the defaults file at [path]. */
    fun loadRootEntropyFromKeyring(path: Path): RootEntropy {
        UserError.verify(keyring != null, "The root key is to be read from the keyring, but no usable keyring has been found in your system.")
        return RootEntropy.readFromKeychain(formatKeyringRef(path)) ?: throw UserError("No root key for $path is stored in your keyring.")
    }

    /**
     * Makes a new root key and saves it in the defaults file, then writes certificate signing requests for the Windows
     * and Apple keys derived from it into [output] (by default the directory of the defaults file).
     */
    fun generateKeys(subject: String?, output: Path?, noPassphrase: Boolean) {
        val defaults = defaultsPath
        // A ConfigDocument is used so that rewriting an existing defaults.conf keeps its other
        // settings and formatting.
        val document = if (defaults.exists()) ConfigDocumentFactory.parseFile(defaults.toFile()) else ConfigDocumentFactory.parseString("")
        // Refuses to replace an existing key, because every key derived from it would change.
        UserError.verify(!document.hasPath("app.signing-key"), "There is already a root key in $defaults. Remove it first if you really want a new one: all your derived keys will change.")
        val name = try {
            X500Principal(subject ?: "CN=NotSpecified")
        } catch (e: IllegalArgumentException) {
            throw UserError("'$subject' is not an X.500 name such as \"CN=My Company, O=My Company, C=US\".")
        }
        // Confirmation is asked only when a passphrase was typed. A blank first answer means no
        // passphrase and skips the second prompt.
        val passphrase = if (noPassphrase) null else askPassphrase("Enter a passphrase to protect your root key, or press enter for none: ")
        if (passphrase != null)
            // A blank second answer returns null, so it fails to match.
            UserError.verify(passphrase == askPassphrase("Enter the passphrase again: "), "The two passphrases didn't match.")

        val entropy = RootEntropy.generate()
        // The root key is saved before any CSR is written, so a failure while writing the CSRs
        // still leaves the key on disk.
        defaults.parent.createDirectories()
        // The words are quoted so they form a single HOCON string.
        val setting = "\"${entropy.toWords(passphrase, "conveyor")}\""
        defaults.writeText(if (defaults.exists()) document.withValueText("app.signing-key", setting).render() else "app.signing-key = $setting\n")
        PrintUtils.printInfo("Your new root key was written to $defaults. Back up this file: all your signing keys are derived from it.")

        val dir = (output ?: defaults.parent).createDirectories()
        for ((type, fileName) in listOf(CodeSigningKey.Type.WINDOWS to "windows.csr", CodeSigningKey.Type.APPLE to "apple.csr")) {
            // Each CSR is signed with the private key of its own derived pair, as PKCS#10
            // requires.
            val keyPair = entropy.deriveKeyPairFromRoot(type)
            val request = JcaPKCS10CertificationRequestBuilder(name, keyPair.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
            // Written with the "CERTIFICATE REQUEST" armour label.
            dir.resolve(fileName).writeText(DelimitedBase64("CERTIFICATE REQUEST", request.encoded).toASCII())
        }
        PrintUtils.printInfo("Certificate signing requests for your Windows and Apple keys were written to ${dir.resolve("windows.csr")} and ${dir.resolve("apple.csr")}.")
    }

    /**
     * Asks the licence server whether this use of Conveyor is authorized, and prints what it says. [switchSite] asks
     * for the licence key to move to the site in the config.
     */
    fun checkAuthAndPrintMessages(switchSite: Boolean) {
        for (message in checkAuth(switchSite).messages)
            PrintUtils.printInfo(message)
    }

    private fun checkAuth(switchSite: Boolean): Authorization {
        val appConfig = config as AppConfig
        val message = "Checking the licence"
        val startTime = System.nanoTime()
        val auth = try {
            // A missing key, or one that is not a string, is passed on as null.
            val licenseKey = ConfigReaders.getValueOrNull(appConfig.outerConfig, "conveyor.license-key")?.unwrapped() as? String
            val domain = UsageDomain(licenseKey, appConfig.site.baseURL.toString(), switchSite)
            val client = LicenseAuthorizationClient(DiskCache(pathToCache.resolve("licence")), licenseServer, LICENSE_PUBLIC_KEY)
            // The evidence lambda is passed to evaluate rather than computed here.
            client.evaluate(domain) { client.evidenceFromConfig(appConfig.outerConfig) }
        } catch (e: Throwable) {
            // The elapsed time is also logged on failure. It is converted from nanoseconds to
            // milliseconds, e.g. 2,500,000,000 ns is logged as 2500 msec.
            org.tinylog.Logger.trace(ConveyorCheckAuthInlinedTraceElapsedDefaultClosure2<Unit>("$message [finished, took ${(System.nanoTime() - startTime) / 1000000} msec]"))
            // Only authorization failures and I/O errors become user errors. Anything else is
            // rethrown unchanged.
            when (e) {
                is LicenseAuthorizationClient.AuthorizationException -> throw UserError("The licence check failed: ${e.message}", e)
                is IOException -> throw UserError("Could not reach the licence server at $licenseServer: $e", e)
                else -> throw e
            }
        }
        org.tinylog.Logger.trace(ConveyorCheckAuthInlinedTraceElapsedDefaultClosure<Unit>("$message [finished, took ${(System.nanoTime() - startTime) / 1000000} msec]"))
        return auth
    }

    @Command(name = "make", mixinStandardHelpOptions = true,
        description = ["Builds a task and the tasks it needs, for every machine it applies to, and copies what it makes into the output directory. Without a task, lists the tasks."])
    fun make(@Parameters(paramLabel = "TASK", arity = "0..1", description = ["The task to build, e.g. site."]) taskName: String?) {
        val appConfig = config as AppConfig
        val context = buildContext
        val tasks = tasksByName(context)
        if (taskName == null) {
            // Names are padded to 32 columns. Tasks sharing a name across machines show the
            // description of the first one.
            PrintUtils.printInfo(tasks.toSortedMap().entries.joinToLines { (name, named) -> name.padEnd(32) + named.first().description(null) })
            return
        }
        val named = tasks[taskName] ?: throw UserError("There is no task called '$taskName'. The tasks are:\n" + tasks.keys.sorted().bulletedList())
        // Build it where it can be built; where it can't anywhere, building reports why.
        val available = named.filter { context.isAvailable(it) }.ifEmpty { named }

        // The licence is checked before anything is built.
        checkAuthAndPrintMessages(false)
        // Ask for the passphrase before the build starts, rather than in the middle of it.
        if (available.any { requestsSigningKey(it, HashSet()) }) appConfig.passphrase

        val output = Path.of("output").toAbsolutePath()
        buildAndHandOn(context, available, output, progressTracker)
        PrintUtils.printInfo("Built $taskName. The results are in $output")
    }

    /**
     * `seen` stops shared dependencies, and cycles, from being visited twice. A revisited task
     * returns false because its first visit already counted.
     */
    private fun requestsSigningKey(task: BuildTask, seen: MutableSet<BuildTask>): Boolean = seen.add(task) &&
        ((task as? CanRequireSigningKey)?.requestingSigningKeyAccess == true || task.taskDependencies.any { requestsSigningKey(it, seen) })

    /** Shows the JDKs that can be imported with `include required("/stdlib/jdk/<version>/<distro>.conf")`. */
    @Command(name = "jdk-table", mixinStandardHelpOptions = true,
        description = ["Shows which JDK versions and distributions your config can import from the standard library."])
    fun jdkTable() {
        // The resource must be on the classpath, or this fails with a NullPointerException.
        val root = Conveyor::class.java.getResource("/stdlib/jdk")!!.toURI()
        // Inside a jar, Path.of(uri) needs the zip filesystem to be open. It is closed once
        // listing ends, and `use` on null does nothing outside a jar.
        val versionsToDistros = (if (root.scheme == "jar") FileSystems.newFileSystem(root, emptyMap<String, Any>()) else null).use {
            // Directory names from a zip filesystem can end with "/", which is why the suffix is
            // removed.
            Files.list(Path.of(root)).use { it.toList() }.associate { version ->
                version.fileName.toString().removeSuffix("/") to Files.list(version).use { it.toList() }
                    .map { it.fileName.toString() }.filter { it.endsWith(".conf") }.map { it.removeSuffix(".conf") }.sorted()
            }
        }
        // ComparableVersion puts "8" before "11", where plain string order would not.
        val sortedVersions = versionsToDistros.keys.sortedBy { ComparableVersion(it) }
        val allDistros = versionsToDistros.values.flatten().distinct().sorted()
        JdkTable(sortedVersions, this, allDistros, versionsToDistros).print(Terminal(), System.out)
        println()
    }

    /** Draws a table with [columns] across the top, [rowLabels] down the side and the [rows] of cells between them. */
    fun fancyTable(columns: List<String>, rowLabels: List<String>, rows: List<List<String>>, stream: PrintStream) {
        val table = com.github.ajalt.mordant.table.table {
            header { row("", *columns.toTypedArray()) }
            // rowLabels needs at least as many entries as rows.
            body { rows.forEachIndexed { i, cells -> row(rowLabels[i], *cells.toTypedArray()) } }
        }
        stream.print(Terminal().render(table))
    }

    companion object {
        /**
         * Configs that don't set conveyor.compatibility-level are given this value, so changing it
         * changes their defaults.
         */
        const val CURRENT_COMPATIBILITY_LEVEL = 16

        /** The tasks for the site and for each machine the app targets, by CLI name. */
        fun tasksByName(context: ConveyorBuildContext): Map<String, List<BuildTask>> =
            (context.tasksForMachine(null) + context.appConfig.machines.flatMap { context.tasksForMachine(it) }).groupBy { it.cliName }

        /**
         * What `make` does after the licence check: builds [tasks], prints the results that are text, and copies what
         * the others give (a task's [Gettable.pathToGet], else its result where that is a [Path]) into [output]. A
         * directory built for each of several machines goes into a folder of [output] named after its machine.
         */
        fun buildAndHandOn(context: ConveyorBuildContext, tasks: List<BuildTask>, output: Path, tracker: ProgressReport.Tracker = IgnoreProgress.INSTANCE) {
            val results = try {
                // Config errors can also surface lazily while the tasks run.
                context.build(tasks, tracker)
            } catch (e: ConfigException) {
                throw UserError("There is a problem with the config:\n${e.message}", e)
            }
            Shell.at(output.createDirectories()).use { shell ->
                for ((task, result) in results) {
                    // A String result is printed and can still be copied if its task is Gettable.
                    if (result is String) PrintUtils.printInfo(result)
                    // Gettable.pathToGet takes precedence over a Path result. Anything else is
                    // skipped.
                    val path = (task as? Gettable)?.pathToGet ?: result as? Path ?: continue
                    // Paths that are missing, or already inside output, are skipped so output is
                    // never copied into itself.
                    if (!path.exists() || path.startsWith(output)) continue
                    // Per-machine folders are used only when more than one result exists and the
                    // item is a directory. For example, two machines each building a directory
                    // give output/<machine> twice.
                    val perMachine = results.size > 1 && (result as? Path ?: path).isDirectory()
                    // A task that belongs to several machines, or to none, goes to the root of
                    // output.
                    val machine = if (perMachine) context.appConfig.machines.singleOrNull { task in context.tasksForMachine(it) } else null
                    shell.cp(path, machine?.let { output.resolve(it.toString()) } ?: output)
                }
            }
        }

        /** The machines Conveyor can package for. */
        val supportedMachines: Set<Machine> = setOf(Machine.WINDOWS_AMD64, Machine.WINDOWS_AARCH64, Machine.MACOS_AMD64,
            Machine.MACOS_AARCH64, Machine.LINUX_AMD64, Machine.LINUX_AARCH64)

        /** The licence server; the system property `conveyor.license-server` points it elsewhere. */
        val licenseServer: URI get() = URI.create(System.getProperty("conveyor.license-server") ?: "https://northwind.example/license/")

        /** Authorizations are signed by the licence server's key. */
        private val LICENSE_PUBLIC_KEY = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(
            Base64.getDecoder().decode("MCowBQYDK2VwAyEAydOr2grh4nYYfzRs3G/VokGMObugJ0f90f5kK4bs0Y8=")))
    }
}
