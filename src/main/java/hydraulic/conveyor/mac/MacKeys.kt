package hydraulic.conveyor.mac

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.EdDSASigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.cryptography.CurvePoints
import hydraulic.utils.error.UserError
import java.security.interfaces.EdECPublicKey
import java.security.cert.X509Certificate
import java.util.Base64
import kotlin.io.path.exists

@BaseScope
class MacKeys(appConfig: AppConfig) {
    private val macConfig = appConfig.mac

    companion object {
        // Extended key usage OIDs that mark a certificate as an Apple installer certificate.
        private val INSTALLER_OIDS = setOf(
            "1.2.840.113635.100.4.9",
            "1.2.840.113635.100.4.13"
        )

        // True if the first certificate in the chain has an installer extended key usage.
        fun isMacInstallerCert(certs: List<X509Certificate>): Boolean {
            // An empty list throws IndexOutOfBoundsException here, so callers must pass at least
            // one certificate.
            val firstCert = certs[0]
            // A certificate with no extended key usage extension yields null, which counts as not
            // an installer certificate.
            return firstCert.extendedKeyUsage?.any { it in INSTALLER_OIDS } == true
        }
    }

    // True when targeting macOS and signing/notarization is done externally, or the certificate
    // or key store is already present on this machine.
    val canNotarizeQuick: Boolean = if (appConfig.targetingMac) {
        // Computed once at construction, unlike the lazy members, so later file changes are not
        // seen; assumes mac config exists whenever targeting macOS.
        val config = macConfig!!
        config.isExternallyNotarized || config.isExternallySigned ||
                (config.signingKey.derived && !config.isSelfSigned && config.certificateAsPath.exists()) ||
                (config.signingKey.keyStoreOrDriver?.path?.exists() == true)
    } else {
        false
    }

    // Loaded only when first needed; null when not targeting macOS.
    val codeSigningKey: X509SigningKey? by lazy {
        if (!appConfig.targetingMac) null
        else {
            // The cast throws if the loaded APPLE key is not X.509-based.
            val key = CodeSigningKey.loadFrom(macConfig!!, appConfig.signingKey, CodeSigningKey.Type.APPLE, appConfig.passphrase) as X509SigningKey
            UserError.verify(
                !isMacInstallerCert(key.certificates),
                "Your macOS signing certificate must be a Developer ID Application certificate, not a Mac Installer certificate."
            )
            key
        }
    }

    val sparkleSigningKey: EdDSASigningKey by lazy { EdDSASigningKey(appConfig.signingKey.deriveKeyPairFromRoot(CodeSigningKey.Type.SPARKLE)) }

    val sparklePublicKeyAsString: String by lazy {
        // Standard Base64 with padding, not the URL-safe alphabet.
        Base64.getEncoder().encodeToString(CurvePoints.encodeRaw(sparkleSigningKey.keyPair.public as EdECPublicKey))
    }
}
