package hydraulic.conveyor.app

import hydraulic.app.Application
import hydraulic.app.printables.NoTerminalException
import hydraulic.app.printables.PrintUtils
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError
import java.nio.file.Path
import org.tinylog.kotlin.Logger
import picocli.CommandLine.Model.CommandSpec
import picocli.CommandLine.Spec

private const val HYDRAULIC_KEYRING_DOMAIN = "Hydraulic Conveyor Root Key"

/** Asks the user to type in a passphrase for their root key. Returns null if nothing was entered. */
fun askPassphrase(msg: String): String? {
    Logger.trace { "Requesting passphrase from user on the console." }
    try {
        val tmp: String? = PrintUtils.prompt(
            password = true,
            promptMessage = msg
        )
        val result = if (tmp.isNullOrBlank()) null else tmp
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
        RootEntropy.parse(entropy, currentPassphrase, "conveyor")
    } catch (e: RootEntropy.FormatException) {
        throw UserError(e)
    } catch (e: CryptographicFiles.PasswordException) {
        throw UserError(e)
    }

/** Returns a reference to the root key stored in the OS keyring for the given path. */
fun formatKeyringRef(p: Path) = "keyring:$HYDRAULIC_KEYRING_DOMAIN|${p}"

/** The root command. [ConveyorApplication] supplies the paths, metadata and progress tracking. */
abstract class Conveyor : Application, Runnable {
    @Spec
    lateinit var spec: CommandSpec

    /** With no command given, shows the usage. */
    override fun run() {
        spec.commandLine().usage(spec.commandLine().out)
    }
}
