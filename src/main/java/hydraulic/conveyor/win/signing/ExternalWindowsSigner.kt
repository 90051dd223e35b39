/*
 * Signs Windows files by running shell commands the user configured. In each command, the path
 * placeholder is replaced with the quoted absolute path of the file, and the command then runs in
 * a shell rooted at the current directory. Binaries use the binary script and MSIX packages use
 * the msix script. A missing binary script only warns, and the file stays unsigned.
 */
package hydraulic.conveyor.win.signing

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import java.nio.file.Path
import org.tinylog.kotlin.Logger

/** Delegates to a third party script/tool for all signing operations. */
class ExternalWindowsSigner(private val keys: WindowsKeys,
                            private val config: WindowsConfig.SigningScripts) : WindowsSigner {

    override val willSign = true

    override fun fileIsAlreadySignedByUs(signable: Path): Boolean = fileIsAlreadySignedByUs(keys, signable)

    fun signMSIX(file: Path) {
        Logger.debug { "Signing MSIX $file" }
        runSigner(file, config.msix!!, "MSIX")
    }

    override fun sign(file: Path) {
        if (config.binary == null) {
            PrintUtils.warnOnce("No script for signing Windows binaries specified (app.windows.sign.scripts.binary). Binaries won't be signed individually. Make sure your MSIX signing script can handle this.")
            return
        }
        runSigner(file, config.binary!!, "FILE")
    }

    private fun runSigner(file: Path, script: String, pathVar: String) {
        // With pathVar "FILE", "sign.cmd $FILE" becomes sign.cmd "C:\app\x.dll", and every
        // occurrence of the placeholder is replaced.
        val cmd = script.replace("\$$pathVar", "\"${file.toAbsolutePath()}\"")
        Shell.at(Path.of(".")).use {
            try {
                it("$cmd >log:info 2>log:error >System.out 2>System.out")
            } catch (e: SubprocessFailed) {
                // A failing script is reported as a UserError carrying the subprocess's message.
                throw UserError(e.message!!)
            }
        }
    }

    override fun toString(): String {
        return "Signing via user provided scripts:\n$config"
    }
}
