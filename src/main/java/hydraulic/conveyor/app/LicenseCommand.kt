/*
 * Provides the `license switch-site` subcommand. It reads `conveyor.license-key` from the outer
 * config and stops with a user error if that value is missing or not a string. Otherwise it prints
 * the key and the configured site base URL, then calls `parent.checkAuthAndPrintMessages(true)`.
 */
package hydraulic.conveyor.app

import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.utils.error.UserError

import picocli.CommandLine.Command
import picocli.CommandLine.ParentCommand

@Command(name = "license", mixinStandardHelpOptions = true,
        description = ["Manage license keys."])
class LicenseCommand {

    @ParentCommand
    lateinit var parent: Conveyor

    @Command(name = "switch-site", mixinStandardHelpOptions = true,
            description = ["Switches the license key to site URL association to what is present in the config."])
    fun switchSite() {
        val licenseKeyConfigValue = ConfigReaders.getValueOrNull((parent.config as AppConfig).outerConfig, "conveyor.license-key")
        // The `as? String` cast turns a non-string value into null, so a number or list is
        // reported the same way as a missing key.
        val licenseKey = licenseKeyConfigValue?.unwrapped() as? String
            ?: throw UserError("Please specify `conveyor.license-key` in your config to switch the site URL.")
        PrintUtils.printInfo("Switching site for license key $licenseKey to ${(parent.config as AppConfig).site.baseURL}")
        parent.checkAuthAndPrintMessages(true)
    }
}
