package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitecture

import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.cryptography.getSubjectNameComponentOrNull
import hydraulic.cryptography.sha256
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import jakarta.inject.Inject

import java.math.BigInteger
import java.util.Locale

import javax.security.auth.x500.X500Principal

import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle

/**
 * The MSIX package identity values (publisher, package family name, app user model ID and so on) of the app.
 */
@WindowsOsScope
class MSIXPackageIdentity(val x500Principal: () -> X500Principal,
                          val identityName: String,
                          val applicationId: String,
                          val versionQuad: String) {
    @Inject
    constructor(keys: WindowsKeys, windowsConfig: WindowsConfig) : this(
        { keys.signingKey!!.principal },  // Only invoked when the publisher is needed.
        windowsConfig.manifests.msix.identityName,
        windowsConfig.manifests.msix.applicationId,
        windowsConfig.manifests.msix.versionQuad
    )

    fun packageFullName(cpu: CPUArchitecture): String = identityName + "_" + versionQuad + "_" + cpu.microsoftName + "__" + publisherId

    val packageFamilyName: String by lazy {
        // Lazy so as not to require the signing key when it isn't needed.
        "$identityName" + "_" + publisherId
    }

    val appUserModelID: String by lazy { "$packageFamilyName!$applicationId" }

    val startURL: String by lazy { "shell:appsFolder\\$appUserModelID" }

    val publisher: String by lazy {
        // Lazy so as not to require the signing key when it isn't needed.
        formatX500NameForWindows(x500Principal())
    }

    val publisherId: String by lazy {
        computeMSIXPublisherId(publisher)
    }

    companion object {
        // The publisher ID is a base-32 encoding of the first 8 bytes of the SHA-256 hash of the
        // UTF-16LE encoded publisher name, lowercased and reversed.
        fun computeMSIXPublisherId(x500: String): String {
            val data = x500.toByteArray(Charsets.UTF_16LE)
            val hash = data.sha256().sliceArray(0..7)
            val base32Value = BigInteger(1, hash).shiftLeft(1)
            val mask = BigInteger.valueOf(31L)

            val base32Chars = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
            val id = buildString {
                var key = base32Value
                for (i in 1 until 14) {
                    val shiftedValue = key.and(mask).byteValueExact()
                    key = key.shiftRight(5)
                    this.append(base32Chars[shiftedValue.toInt()])
                }
                check(key == BigInteger.ZERO)
            }.lowercase(Locale.ROOT)

            return id.reversed()
        }

        // Formats the name with its RDNs in reverse order, quoting values that contain special characters.
        fun formatX500NameForWindows(publisherX500Name: X500Principal): String {
            val style = object : BCStyle() {
                init {
                    defaultSymbols.put(BCStyle.ST, "S")
                }
                override fun toString(name: X500Name): String {
                    val order: MutableList<String> = ArrayList()
                    for (rdn in name.rdNs.reversed()) {
                        var attrStr = (rdn.first.value as ASN1String).string
                        if (attrStr.any { x500EscapeChars.contains(it) })
                            attrStr = "\"$attrStr\"" // Very simplistic quoting.

                        var oidStr = defaultSymbols[rdn.first.type] as? String
                        if (oidStr == "BusinessCategory")
                            oidStr = "OID.${rdn.first.type}"
                        if (oidStr == null)
                            oidStr = "OID.${rdn.first.type}"
                        order.add("$oidStr=$attrStr")
                    }
                    return order.joinToString(", ")
                }
            }
            return X500Name.getInstance(style, ASN1InputStream(publisherX500Name.encoded).readObject()).toString()
        }

        fun publisherDisplayNameFromPrincipal(publisherX500Name: X500Principal): String? {
            val bcX500Name = X500Name.getInstance(publisherX500Name.encoded)
            // The display name is taken from the organization (O) component.
            return getSubjectNameComponentOrNull(bcX500Name, "O")
        }

        fun exeNameToAppId(exeName: String, applicationId: String): String {
            val name = exeName
                .substringAfterLast('/')
                .substringAfterLast('\\')
                .removeSuffix(".exe")
                .removeSuffix(".EXE")
                .trim()
            val cleanName = runCatching { name.toCasingStyle(CasingStyle.PASCAL_CASE) }.getOrDefault(name)
            val nameWithoutInvalidChars = cleanName.map { c ->
                if (c.isLetterOrDigit()) c else '.'
            }.joinToString("")
            // Names starting with a digit get a prefix.
            val nameWithoutLeadingDigits = if (nameWithoutInvalidChars.firstOrNull()?.isDigit() == true) "app.$nameWithoutInvalidChars"
                        else nameWithoutInvalidChars
            val candidate = if (nameWithoutLeadingDigits == applicationId) "${nameWithoutLeadingDigits}2" else nameWithoutLeadingDigits
            check(candidate.isNotBlank()) { "File '$exeName' must have a valid name." }
            return candidate
        }

        // Characters that cause an X.500 attribute value to be quoted.
        private const val x500EscapeChars = ",+=\"/<>#;"
    }
}
