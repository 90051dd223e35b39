/*
 * Chooses how Windows artifacts get signed: an external script-driven signer when the config marks
 * signing as external, otherwise an internal signer. The internal signer gets an optional
 * certificate-chain verifier and a cache eviction multiplier that depends on whether the key uses
 * a cloud signing service.
 */
package hydraulic.conveyor.win.signing

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask
import hydraulic.diskcache.DiskCache

@BaseScope class WindowsSignerFactory(
    private val keys: WindowsKeys,
    private val appConfig: AppConfig,
) {
    fun getSigner(
        rootCertificatesTask: WindowsRootCertificatesTask?,
        cache: DiskCache,
    ): WindowsSigner {
        // A null windows section counts as not externally signed. The external branch then reads
        // the sign scripts with non-null assertions, so they must be set.
        return if (appConfig.windows?.isExternallySigned == true)
            ExternalWindowsSigner(
                keys,
                appConfig.windows!!.sign!!.scripts!!,
            )
        else
            InternalWindowsSigner(
                keys,
                InternalWindowsSigner.RelevantConfig(appConfig),
                maybeGetVerifier(rootCertificatesTask),
                cache,
                signatureEvictionMultiplier
            )
    }

    private fun maybeGetVerifier(rootCertificatesTask: WindowsRootCertificatesTask?): WindowsCertificatePathVerifier? {
        // A verifier is attached only when all four conditions hold. A null task also yields null.
        return if (appConfig.windows?.signingRequested == true && keys.signingKey != null &&
            appConfig.windows?.verifyCertificateChain == true &&
            appConfig.windows?.isSelfSigned == false
        )
            rootCertificatesTask?.verifier
        else
            null
    }

    /**
     * Assumes appConfig.windows is set; reading it otherwise throws.
     */
    private val windowsConfig: WindowsConfig
        get() = appConfig.windows!!

    private val signingIsExpensive: Boolean
        get() =
            windowsConfig.signingKey.sslEsigner != null || windowsConfig.signingKey.digiCertOne != null

    private val signatureEvictionMultiplier: Double
        get() = if (signingIsExpensive)
            /**
             * With sslEsigner set and no override, the multiplier is 0.01; with a local key it is
             * 1.0.
             */
            windowsConfig.sign?.cloudSignatureEvictionMultiplier  ?: 0.01
            else
            windowsConfig.sign?.signatureEvictionMultiplier  ?: 1.0
}
