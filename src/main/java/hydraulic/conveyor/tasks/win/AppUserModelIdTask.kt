/*
 * Exposes the MSIX package identity's AppUserModelID as a build task result, stored by build and
 * read back through getResult.
 */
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
    /**
     * Reading getResult before build has run throws UninitializedPropertyAccessException, because
     * this lateinit field has no value yet.
     */
    private lateinit var result: String
    override fun getResult(): String = result

    override fun build(shell: Shell) {
        result = msixPackageIdentity.appUserModelID
    }
}
