package hydraulic.conveyor.config.views

import java.nio.file.Path

/** The settings of a config section that says which key and certificate sign for one operating system. */
interface KeyConfig {
    val signingKey: SigningKeyConfig
    val certificate: String
    val certificateAsPath: Path
    val signingKeyAlias: String?

    val isSelfSigned: Boolean get() = certificate.startsWith("self signed by ")
}
