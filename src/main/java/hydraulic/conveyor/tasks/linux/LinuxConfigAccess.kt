/*
 * Adapts the app config and Linux config into the ConfigAccess view that the Linux package
 * contents builder reads. Most values are copied once at construction. compressionLevel and
 * pgpSigner are getters, so they are read from the Linux config and keys on each access, and the
 * signer is fetched only when something asks for it. toString renders a readable summary for logs
 * or diagnostics.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.cryptography.PGPClearSigner
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence

import java.net.URI

@LinuxMachineScope
open class LinuxConfigAccess(
    appConfig: AppConfig,
    override val linux: LinuxConfig,
    private val machine: Machine,
    private val keys: LinuxKeys
) : LinuxPackageContentsBuilder.ConfigAccess {
    override val prefix = linux.prefix
    override val installPath = linux.installPath
    override val fsname = appConfig.fsname
    override val longFsname = appConfig.longFsname
    override val longFsnameDir = appConfig.longFsnameDir
    override val rdnsName = appConfig.rdnsName
    override val vendor = appConfig.vendor
    override val version = appConfig.version
    override val revision = appConfig.revision
    override val http = appConfig.http
    /**
     * The site's base URL serves as the package repository base.
     */
    override val repoBaseURL: URI = appConfig.site.baseURL
    override val urlSchemes = appConfig.urlSchemes
    override val debianDistro = linux.distribution
    override val updatesMode = appConfig.updates

    override val compressionLevel: AppConfig.CompressionLevel
        get() = linux.compressionLevel

    override val pgpSigner: PGPClearSigner
        get() = keys.signer

    /**
     * Every line is trimmed, so the raw string's indentation disappears. Lines of the Linux
     * settings that contain "inputs = " are left out of the dump.
     */
    override fun toString(): String {
        return """
        Package will be compressed at level $compressionLevel for $machine
    
        Prefix: $prefix
        Install Path: $installPath
        Long Fsname: $longFsname
        Long Fsname Dir: $longFsnameDir
        RDNS Name: $rdnsName
        Vendor: $vendor
        Version: $versionString
        Contact email: ${linux.contactEmail}
        URL schemes: ${urlSchemes.joinToString()}
        Debian distro: $debianDistro
        Updates mode: $updatesMode
        
        ## All Linux related settings
        
        ${
            linux.toString().splitToLineSequence()
                .filterNot { it.contains("inputs = ") }
                .joinToLines()
        }
        
        ## HTTP
        
        $http
    """.splitToLineSequence().joinToLines { it.trim() }
    }
}
