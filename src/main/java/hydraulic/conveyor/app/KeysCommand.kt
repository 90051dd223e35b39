/*
 * Implements the picocli `keys` subcommands of `Conveyor`: `generate`, `passphrase`, `export` and
 * `migrate-to-keyring`. Every subcommand reads its state through `parent` (config, defaults path,
 * keyring and build context), so picocli must inject it before any of them runs. `passphrase` and
 * `migrate-to-keyring` both read `app.signing-key` through `parseConfig`. They treat `none` and
 * `keyring` as special values and rewrite only that value through a `ConfigDocument`, which keeps
 * the rest of the file's text. `export` gets each operating system's key holder from the build
 * context and writes each key format through a private helper. No export helper ever overwrites an
 * existing file.
 */
package hydraulic.conveyor.app

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.parser.ConfigDocumentFactory

import dev.hydraulic.types.machines.OperatingSystems
import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils
import hydraulic.config.ExecIncluder
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.CurvePoints
import hydraulic.cryptography.DelimitedBase64
import hydraulic.cryptography.PGPClearSigner
import hydraulic.cryptography.RootEntropy
import hydraulic.cryptography.sha512
import hydraulic.shell.Shell
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError

import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.security.interfaces.EdECPrivateKey
import java.security.interfaces.EdECPublicKey

import javax.swing.JOptionPane

import kotlin.io.path.exists
import kotlin.io.path.writeText

import org.tinylog.Level

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.ParentCommand

@Command(name = "keys", mixinStandardHelpOptions = true,
         description = ["Create and manage signing keys."])
class KeysCommand {
    /**
     * Set by picocli before a subcommand method is called; reading it earlier throws
     * `UninitializedPropertyAccessException`.
     */
    @ParentCommand
    lateinit var parent: Conveyor

    @Command(name = "generate", mixinStandardHelpOptions = true,
             description = ["Generates root entropy and deterministically derived CSRs for Mac and Windows."])
    fun generate(
            @Option(names = ["--subject", "-s"],
                    description = ["An X.500 name to use for the Windows code signing certificate signing request. " +
                            "Defaults to CN=NotSpecified, because CAs will generally ignore this field."],
                    paramLabel = "NAME")
            _subject: String?,
            @Option(names = ["-o", "--output"], description = ["The directory to place the generated keys in."],
                    paramLabel = "DIR")
            output: Path?,
            @Option(names = ["--no-passphrase"], description = ["Don't prompt for a passphrase."])
            noPassphrase: Boolean
    ) {
        // Everything is delegated to the parent, and null subject or output values are passed
        // through unchanged.
        parent.generateKeys(_subject, output, noPassphrase)
    }

    /**
     * Includes are resolved through `ExecIncluder` in `IGNORE` mode. A missing included file
     * triggers `warnOnce` instead of stopping the parse, so a broken include still lets the
     * signing key be read.
     */
    private fun parseConfig(path: Path): Config {
        return ConfigFactory.parseFile(path.toFile(),
            ConfigParseOptions.defaults()
                .setIncluder(ExecIncluder(ExecIncluder.Mode.IGNORE).handleMissingFiles { e -> PrintUtils.warnOnce("Could not load file: ${e.message}") })
        )
    }

    @Command(name = "passphrase", mixinStandardHelpOptions = true, description = ["Change the passphrase used to encrypt the root key."])
    fun changePassphrase(@Option(names = ["--file", "-f"], description = ["Path to the .conf holding your app.signing-key data."], paramLabel = "FILE")
                         keyFilePath: Path? = null) {
        PrintUtils.printWarning("This command doesn't change any passphrases on HSMs or key store files, but they must all match.\n" +
                "You may need to change the password on your other key stores too.")
        // Without `--file`, the parent's user defaults file is edited.
        val path = keyFilePath ?: parent.defaultsPath
        UserError.verify(path.exists(), "You don't have a user defaults file in $path")
        val conf = parseConfig(path)

        val key = "app.signing-key"
        UserError.verify(conf.hasPath(key), "No $key setting is found in your user defaults file.")
        // Any value other than the two special words below is treated as the stored root entropy
        // and decoded next.
        val setting: String = conf.getString(key)
        if (setting == "none") {
            PrintUtils.printInfo("No signing key set up, so no need for a passphrase.")
            return
        } else if (setting == "keyring") {
            PrintUtils.printInfo("Signing key is stored in your keyring, no need to set up a passphrase.")
            return
        }

        // Verify the user knows the current passphrase.
        val currentPassphrase = askPassphrase("Enter current passphrase or press enter for none: ")
        // The stored value is decoded with the current passphrase before the new one is requested,
        // so the entropy is in memory before the file is touched.
        val entropy: RootEntropy = parseRootEntropyWithUserErrors(setting, currentPassphrase)

        // Now collect new one.
        val newPassphrase = askPassphrase("Enter the new passphrase or press enter for none: ")
        // A null answer means no passphrase, and in that case no confirmation prompt is shown.
        if (newPassphrase != null) {
            val again = askPassphrase("Enter the new passphrase again: ")
            UserError.verify(newPassphrase == again, "The two passphrases didn't match.")
        }

        // Save the new root entropy.
        val doc = ConfigDocumentFactory.parseFile(path.toFile())
        val words = entropy.toWords(newPassphrase, "conveyor")
        val content = doc.withValueText(key, "\"$words\"").render()
        // The file is replaced in place, with no copy of the previous content kept.
        path.writeText(content)
        PrintUtils.printInfo("Passphrase changed.")
    }

    @Command(name = "export", mixinStandardHelpOptions = true, description = ["Export all the derived private keys to formats importable by other tools."])
    fun export(@Option(names = ["-o", "--output-path"], description = ["The directory in which to place the files."],
                       defaultValue = ".") outputPath: Path) {
        // The confirmation is only shown when a keyring is in use. Headless mode is switched off
        // so Swing can open the dialog. Any answer other than Yes, including closing the dialog,
        // cancels the export before anything is written.
        if (parent.keyring != null) {
            System.setProperty("java.awt.headless", "false")
            val message = "Exporting private keys will make them accessible by other programs.\n" +
                    "Are you sure you want to proceed?"
            if (JOptionPane.showConfirmDialog(null, message, "Exporting private keys", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                PrintUtils.printInfo("Export cancelled.")
                return
            }
        }

        // The shell starts in the working directory and then changes into `outputPath`, so a
        // relative path such as the default `.` resolves against the working directory.
        Shell.at(Path.of(".")).use { shell ->
            shell.cd(outputPath)

            // Read the passphrase up front, before any keys are derived.
            (parent.config as AppConfig).passphrase

            // A null holder means this OS has no keys in the build context, and its whole block is
            // skipped. Each file is also skipped on its own if it already exists.
            val macKeys = parent.buildContext.objectForOperatingSystem(OperatingSystems.macOS, MacKeys::class)
            if (macKeys != null) {
                outputFilePath(shell, "apple.p12")?.let { out ->
                    val codeSigningKey = macKeys.codeSigningKey
                    // `apple.p12` needs a code signing key, but `sparkle.key` below is written
                    // whenever the Mac holder exists.
                    if (codeSigningKey == null) {
                        println(Notice.Warning("No Mac signing keys found to export."))
                    } else {
                        exportApplePKCS12Key(codeSigningKey, out)
                    }
                }
                outputFilePath(shell, "sparkle.key")?.let { out ->
                    exportSparkleKey(shell, macKeys.sparkleSigningKey.keyPair, out)
                }
            }

            val winKeys = parent.buildContext.objectForOperatingSystem(OperatingSystems.Windows, WindowsKeys::class)
            // Once `hasKeyQuickCheck` passes, `signingKey` is taken to be non-null.
            if (winKeys != null && winKeys.hasKeyQuickCheck) {
                outputFilePath(shell, "windows.key")?.let { out ->
                    exportPemKey(shell, "Windows", winKeys.signingKey!!.keyPair, out)
                }
                // The certificate is only exported for self-signed setups. Only the first
                // certificate of the chain is written.
                if ((parent.config as AppConfig).windows!!.isSelfSigned) {
                    outputFilePath(shell, "windows.crt")?.let { out ->
                        exportPemCertificate(shell, "Windows", winKeys.signingKey!!.certificates[0], out)
                    }
                }
            }

            val linuxKeys = parent.buildContext.objectForOperatingSystem(OperatingSystems.Linux, LinuxKeys::class)
            if (linuxKeys != null) {
                outputFilePath(shell, "gpg.key")?.let { out ->
                    exportGPGKey(shell, linuxKeys.signer, out)
                }
            }
        }
    }

    @Command(name = "migrate-to-keyring", description = ["Migrate root key into system keyring when available."])
    fun migrateToKeyring(@Option(names = ["--update-defaults-file"], defaultValue = "true", description = ["Whether to update the defaults file in place."]) updateDefaults: Boolean,
                         @Option(names = ["--overwrite"], defaultValue = "false", description = ["Whether to overwrite a root entropy already present at the keyring."]) overwrite: Boolean) {
        // Migration needs a keyring, so the command stops with a user error when the parent found
        // none.
        UserError.verify(parent.keyring != null, "No usable keyring has been found in your system.")

        val defaultsPath = parent.defaultsPath
        UserError.verify(defaultsPath.exists(), "You don't have a user defaults file in $defaultsPath")
        val conf = parseConfig(defaultsPath)

        val key = "app.signing-key"
        UserError.verify(conf.hasPath(key), "No $key setting is found in your user defaults file.")
        val setting: String = conf.getString(key)
        // The defaults file already points at the keyring, so nothing is read or written.
        if (setting == "keyring") {
            PrintUtils.printInfo("Your root key is already stored in the keyring, nothing to do.")
            return
        }

        if (!overwrite) {
            // `runCatching` catches every throwable, so any failure to load from the keyring
            // counts as "no entry" and migration goes on. Only a successful load stops the
            // command, with a warning.
            runCatching { parent.loadRootEntropyFromKeyring(defaultsPath) }.onSuccess {
                PrintUtils.printWarning("A root key is already stored in your keyring. If you want to overwrite it, use --overwrite.")
                return
            }
        }

        // The entropy is decoded from the current setting, which may prompt for a passphrase. It
        // is then stored under a reference built from the defaults path.
        parent.loadRootEntropyAndMaybeAskForPassphrase(setting).writeToKeychain(formatKeyringRef(defaultsPath))
        PrintUtils.printInfo("Your default root key has been successfully stored in the keyring.");

        if (updateDefaults) {
            val doc = ConfigDocumentFactory.parseFile(defaultsPath.toFile())
            // `keyring` is written as a bare token, which `getString` reads back as the `keyring`
            // value that the checks above and in `changePassphrase` compare against.
            val content = doc.withValueText(key, "keyring").render()
            defaultsPath.writeText(content)
            println(MimeTypedString.markdown("Your defaults file at `$defaultsPath` has been updated to load the root key from the keyring."))
        } else {
            println(MimeTypedString.markdown("To use the value stored in the keyring, set key `$key = keyring` in your defaults file at `$defaultsPath`."))
        }
    }

    /**
     * Resolves `filename` in the shell's current directory, which is `outputPath` during export.
     * It returns null for an existing file so callers skip it, and the warning tells the user
     * which file was left untouched.
     */
    private fun outputFilePath(shell: Shell, filename: String): Path? {
        val out = shell.div(shell.dir(), filename)
        if (out.exists()) {
            PrintUtils.printWarning("Skipping $out because it already exists.")
            return null
        }
        return out
    }

    private fun exportApplePKCS12Key(key: X509SigningKey, out: Path) {
        // The entry carries the private key together with the full certificate chain. The file
        // password is the fixed `conveyor`, which is printed for the user.
        val entry: KeyStore.PrivateKeyEntry = KeyStore.PrivateKeyEntry(key.keyPair.private, key.certificates.toTypedArray())
        CryptographicFiles.saveToPKCS12(out, "conveyor", true, entry)
        PrintUtils.printInfo("Apple private key exported to PKCS12 file with password 'conveyor': $out")
    }

    private fun exportGPGKey(shell: Shell, signer: PGPClearSigner, out: Path) {
        // The key is written in a subshell with logging turned off, which leaves the outer shell's
        // logging level unchanged.
        shell.subshell { it.loggingLevel = Level.OFF
            it.write(out, signer.privateKeyBytes)
        }
        PrintUtils.printInfo("Linux GPG key exported to: $out")
    }

    private fun exportSparkleKey(shell: Shell, sparkleKey: KeyPair, out: Path) {
        // Written as base64 of the SHA-512 of the private key bytes followed by the raw public key.
        val privKeyRaw = (sparkleKey.private as EdECPrivateKey).bytes.get()
        val privKeyShaBytes = sha512(privKeyRaw)
        check(privKeyShaBytes.size == 64)
        val pubKeyBytes = CurvePoints.encodeRaw(sparkleKey.public as EdECPublicKey)
        // The two checks throw `IllegalStateException` on unexpected sizes; for example, a 57-byte
        // Ed448 public key fails here. For a valid key, 64 + 32 = 96 bytes are combined, which
        // base64 encodes to 128 characters.
        check(pubKeyBytes.size == 32)
        val sparkleCombinedKey = privKeyShaBytes + pubKeyBytes
        shell.subshell { it.loggingLevel = Level.OFF; it.write(out, it.base64(sparkleCombinedKey)) }
        PrintUtils.printInfo("Sparkle key exported to: $out")
    }

    private fun exportPemKey(shell: Shell, type: String, key: KeyPair, out: Path) {
        // `encoded` is the private key's standard encoding, and it is wrapped between `PRIVATE
        // KEY` PEM delimiters.
        shell.subshell { it.loggingLevel = Level.OFF; it.write(out, DelimitedBase64("PRIVATE KEY", key.private.encoded).toASCII()) }
        PrintUtils.printInfo("$type keys exported to PEM: $out")
    }

    private fun exportPemCertificate(shell: Shell, type: String, certificate: X509Certificate, out: Path) {
        // Unlike the key writers, this write goes through the main shell with its normal logging
        // level. The DER bytes are wrapped between `CERTIFICATE` PEM delimiters.
        shell.write(out, DelimitedBase64("CERTIFICATE", certificate.encoded).toASCII())
        PrintUtils.printInfo("$type certificate exported to PEM: $out")
    }
}
