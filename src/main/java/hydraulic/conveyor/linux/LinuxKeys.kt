/*
 * Supplies the PGP key for signing Linux output, loaded once from the app's signing key setting.
 * It also builds a clear-text signer tied to the Linux contact email.
 */
package hydraulic.conveyor.linux

import hydraulic.conveyor.app.LinuxOsScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.PGPSigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.cryptography.PGPClearSigner

@LinuxOsScope
class LinuxKeys(
    private val appConfig: AppConfig,
    private val linuxConfig: LinuxConfig
) {
    /** The PGP key used for Linux signing, loaded on first use. */
    val key: PGPSigningKey by lazy { CodeSigningKey.loadFrom(linuxConfig, appConfig.signingKey, CodeSigningKey.Type.PGP, null) as PGPSigningKey }
    /**
     * This is a getter, so each access builds a new signer, while the key itself stays cached by
     * the lazy delegate.
     */
    val signer: PGPClearSigner get() = key.signer(linuxConfig.contactEmail)
}
