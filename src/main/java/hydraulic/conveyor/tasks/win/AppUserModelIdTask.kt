package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell

// Produces the AppUserModelID of the MSIX package identity.
@WindowsOsScope
class AppUserModelIdTask constructor(
    private val msixPackageIdentity: MSIXPackageIdentity
) : BuildTaskWithResult<String>, CanRequireSigningKey {
    override lateinit var result: String
        private set

    override fun build(shell: Shell) {
        result = msixPackageIdentity.appUserModelID
    }
}
