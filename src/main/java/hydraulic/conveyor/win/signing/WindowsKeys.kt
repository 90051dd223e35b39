package hydraulic.conveyor.win.signing

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import kotlin.io.path.exists

@BaseScope
class WindowsKeys(appConfig: AppConfig) {
    // We don't need to create the actual key object to check for its existence, thus saving possible
    // heavy operations. For example if the only reason we need a key would be the keystore's certificate,
    // then no need to open the keystore.
    @Suppress("MemberVisibilityCanBePrivate")
    val hasKeyQuickCheck: Boolean = if (!appConfig.targetingWindows) false else {
        val windows = appConfig.windows!!
        if (windows.isExternallySigned) false else {
            // The checks below can be probably expanded.
            (windows.signingKey.derived && (windows.isSelfSigned || windows.certificateAsPath.exists())) ||
                    windows.signingKey.keyStoreOrDriver?.path?.exists() == true ||
                    windows.signingKey.isCloudSigning
        }
    }

    val signingKey : X509SigningKey? by lazy {
        if(!appConfig.targetingWindows) null else {
            val windows = appConfig.windows!!
            CodeSigningKey.loadFrom(windows, appConfig.signingKey, CodeSigningKey.Type.WINDOWS, appConfig.passphrase) as X509SigningKey
        }
    }
}
