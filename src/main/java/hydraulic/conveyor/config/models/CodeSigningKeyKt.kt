@file:JvmName("CodeSigningKeyKt")

package hydraulic.conveyor.config.models

private const val YUBIKEY_EV_CERT_ALIAS: String = "X.509 Certificate for PIV Authentication"

private const val YUBIKEY_EV_CERT_ALIAS2: String = "X.509 Certificate for Digital Signature"

private const val CERT_EXPIRY_WARNING_DAYS: Long = 60L
