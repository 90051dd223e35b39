/*
 * Returns a readable description of the Windows signing certificate chain, or a sentence saying
 * why no chain was built. A chain is built only when there is a Windows section in the config, a
 * machine targets Windows, and a signing key exists that is neither self-signed nor externally
 * signed. In that case the root-certificates task's verifier builds the path from the key's
 * certificates. Path-building failures surface as UserError.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.win.signing.UnableToBuildCertPathException
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.factory.tasks.SupplierTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

@BaseScope class WindowsCertificatePathTask(
    val config: AppConfig,
    private val keys: WindowsKeys,
    private val rootCertsTask: WindowsRootCertificatesTask,
) : SupplierTask<String>(), CanRequireSigningKey {
   
    override fun supply(shell: Shell): String {
        // Both conditions must hold: a Windows config block alone, with no Windows machine, still
        // yields the "not required" message.
        return if (config.windows != null
            && config.machines.map { it.os }.toSet().contains(OperatingSystems.Windows)
        ) {
            // The branches are checked in order, so a missing signing key wins over the
            // self-signed and external-script messages.
            when {
                keys.signingKey == null -> {
                    "No Windows certificate path built because no Windows signing was requested."
                }
                config.windows!!.isSelfSigned -> {
                    "No Windows certificate path built because a self-signed certificate is being used."
                }
                config.windows!!.isExternallySigned -> {
                    "No Windows certificate path built because an external script is being used for signing."
                }
                else -> {
                    try {
                        // Output is a header followed by one bulleted subject line per certificate
                        // in the built path. For example, a two-certificate path gives the header
                        // plus two "  * " lines.
                        rootCertsTask.verifier
                            .buildPath(keys.signingKey!!.certificates)
                            .joinToString("", "Windows certificate path:\n") {
                                "  * " + it.subjectX500Principal + "\n"
                            }
                    } catch(e : Throwable) {
                        // An existing UserError is rethrown unchanged,
                        // UnableToBuildCertPathException is wrapped into a UserError, and anything
                        // else propagates as is.
                        if (e is UserError) throw e
                        if (e is UnableToBuildCertPathException) {
                            throw UserError(e)
                        } else {
                            throw e
                        }
                    }
                }
            }
        } else {
            "No Windows certificate path built because no packaging for Windows was required."
        }
    }
}
