/*
 * Reads the Windows section of a Typesafe Config into typed properties, each bound to a key of the
 * wrapped Config through req/opt-style delegates. Nested classes wrap sub-objects the same way.
 * The sign and updates keys accept several value shapes, and each shape maps to an object or to
 * null. Signing state is derived from those values: a sign block with a binary script marks the
 * build as externally signed, and that turns off the self-signed flag inherited from KeyConfig.
 * PackageExtras is an inner class, so it reads the outer obj, and packageExtras builds it when
 * WindowsConfig is constructed.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

import hydraulic.config.ConfigReaders
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.optAndConvertOr
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.config.InputDefinition
import hydraulic.utils.error.UserError

import java.nio.file.Path

class WindowsConfig(private val obj: Config): KeyConfig {
    /**
     * KeyConfig's self-signed default is overridden to false whenever a binary signing script is
     * configured.
     */
    override val isSelfSigned: Boolean get() = super.isSelfSigned && !isExternallySigned
    val signingRequested get() = sign != null
    /**
     * True only when sign resolves to a block whose scripts include binary. A plain true gives an
     * empty SigningConfig with no scripts, so this stays false.
     */
    val isExternallySigned get() = sign?.scripts?.binary != null

    val overrideIcon: Boolean by req(obj)
    val manifests: Manifests by req(obj)
    val console: Boolean? by opt(obj)
    val store: StoreConfig? by opt(obj)
    val startOnLogin: Boolean by req(obj)

    class StoreConfig(obj: Config) {
        val identityName: String by req(obj)
        val publisher: String by req(obj)
        val publisherDisplayName: String? by opt(obj)
        val storeId: String? by opt(obj)
        val tenantId: String? by opt(obj)
        val clientId: String? by opt(obj)
        val clientSecret: String? by opt(obj)
    }
    val exeInstallerBasename: String by reqAndConvert<String, String>(obj) {
        // Strip a trailing ".exe" extension, matched case-insensitively.
        val extension = it.substringAfterLast(".", "")
        // Example: "Setup.EXE" has extension "EXE", which lowercases to "exe", giving "Setup".
        // "app.msi" and "app" (no dot, so extension "") are returned unchanged.
        if (extension.lowercase() == "exe") it.removeSuffix(".$extension") else it
    }
    /**
     * A missing installer key falls back to an InstallerConfig over an empty config, so installer
     * itself is never null.
     */
    val installer: InstallerConfig by optOr(obj, InstallerConfig(ConfigFactory.empty()))

    val sign: SigningConfig? by optAndConvert<ConfigValue, SigningConfig>(obj) {
        when (it.valueType()) {
            // A string is parsed with Kotlin's toBoolean, so only "true" in any case enables
            // signing, and other text such as "yes" yields null.
            ConfigValueType.STRING -> if ((it.unwrapped() as String).toBoolean()) SigningConfig(ConfigFactory.empty()) else null
            ConfigValueType.BOOLEAN -> if (it.unwrapped() as Boolean) SigningConfig(ConfigFactory.empty()) else null
            // An object becomes a SigningConfig over that object's keys. Numbers, lists and other
            // types fall through to the exception below.
            ConfigValueType.OBJECT -> SigningConfig((it as ConfigObject).toConfig())
            else -> throw ConfigException.BadValue(it.origin(), "app.windows.sign", "Must be either a boolean or object.")
        }
    }

    class SigningConfig(obj: Config) {
        val scripts: SigningScripts? by opt(obj)
        val cloudSignatureEvictionMultiplier: Double by optOr(obj, 0.01)
        val signatureEvictionMultiplier: Double by optOr(obj, 1.0)
    }

    class SigningScripts(private val obj: Config) {
        val msix: String? by opt(obj)
        val binary: String? by opt(obj)

        override fun toString() = """
                MSIX signing script: ${summarizeExternalSigningScript(msix)}            
                Binary signing script: ${summarizeExternalSigningScript(binary)}
            """.trimIndent()
    }

    override val signingKey: SigningKeyConfig by reqAndConvert<ConfigValue, SigningKeyConfig>(obj) { SigningKeyConfig.fromConfigValue(it) }
    override val certificate: String by req(obj)
    override val certificateAsPath: Path get() = ConfigReaders.getFilePathFromKey(obj, "certificate")
    override val signingKeyAlias: String? by opt(obj)
    val timestampingServer: String by reqAndConvert<String, String>(obj) { if (!it.startsWith("http://") && !it.startsWith("https://")) "http://$it" else it }

    interface Updates {
        val launchCheckFrequency: Int?
        val blockStart: Boolean
        val automaticUpdates: Boolean
        /**
         * True only when the launch check frequency is exactly 0, start is blocked and updates are
         * automatic.
         */
        val aggressive: Boolean
            get() = launchCheckFrequency == 0 && blockStart && automaticUpdates
    }

    class UpdatesImpl(obj: Config): Updates {
        /**
         * The string "disable" maps to null. Any other non-integer text makes toInt throw
         * NumberFormatException.
         */
        override val launchCheckFrequency: Int? by optAndConvert<String, Int>(obj) { if (it == "disable") null else it.toInt() }
        override val blockStart: Boolean by req(obj)
        /**
         * Fixed to true for the object form, so there aggressive depends only on
         * launchCheckFrequency and blockStart.
         */
        override val automaticUpdates: Boolean = true
    }

    val updates: Updates? by optAndConvert<ConfigValue, Updates>(obj) {
        when (it.valueType()) {
            ConfigValueType.OBJECT -> UpdatesImpl((it as ConfigObject).toConfig())
            ConfigValueType.NULL -> null
            ConfigValueType.STRING -> {
                val mode = try {
                    // The text is uppercased before valueOf, so "Background" matches BACKGROUND.
                    // Unknown names are rethrown as a UserError.
                    AppConfig.UpdatesMode.valueOf((it.unwrapped() as String).uppercase())
                } catch (err: IllegalArgumentException) {
                    throw UserError("Unknown windows.update mode ${it.unwrapped()}, should be either \"background\", \"aggressive\" or \"none\"")
                }

                when (mode) {
                    AppConfig.UpdatesMode.BACKGROUND -> BackgroundUpdates()
                    AppConfig.UpdatesMode.AGGRESSIVE -> AggressiveUpdates()
                    AppConfig.UpdatesMode.MANUAL -> ManualUpdates()
                    // NONE yields null, the same result as an explicit null value.
                    AppConfig.UpdatesMode.NONE -> null
                }
            }
            else -> throw UserError("The windows.updates key should be one of: \"background\", \"aggressive\", \"none\", null or an object.")
        }
    }

    class InstallerConfig(obj: Config) {
        val theme: String? by optAndConvert<String, String>(obj) {
            // The value is lowercased, and an empty string becomes null, which passes the check.
            // Any other value must appear in SUPPORTED_THEMES.
            val theme = it.lowercase().ifEmpty { null }
            UserError.verify(theme == null || SUPPORTED_THEMES.contains(theme),
                "Value '$it' for app.windows.installer.theme not supported. Allowed values: ${SUPPORTED_THEMES.joinToString(", ")}")
            theme
        }

        override fun toString() = "Theme: ${theme ?: "<none>"}"
    }

    class Manifests(obj: Config) {
        class EXEConfig(obj: Config) {
            val content: String by req(obj)
            val codePage: String by req(obj)
        }

        val msix: MSIXConfig by reqAndConvert<Config, MSIXConfig>(obj) { MSIXConfig(it)  }
        val exe: EXEConfig by reqAndConvert<Config, EXEConfig>(obj) { EXEConfig(it) }
        val validate: Boolean by req(obj)
    }

    /**
     * Being inner, it reads keys such as "amd64.package-extras" from the enclosing WindowsConfig's
     * obj.
     */
    inner class PackageExtras {
        val amd64: List<InputDefinition> = InputDefinition.fromConfig("amd64.package-extras", obj)
        val aarch64: List<InputDefinition> = InputDefinition.fromConfig("aarch64.package-extras", obj)
    }

    /**
     * A missing key yields an empty list. Otherwise each entry is converted in order by
     * FileAssociation.fromConfigValue.
     */
    val fileAssociations: List<FileAssociation> by optAndConvertOr<List<ConfigValue>, List<FileAssociation>>(obj, emptyList()) { it.map { f -> FileAssociation.fromConfigValue(f) } }
    val verifyCertificateChain: Boolean by optOr(obj, true)
    /**
     * Initialised eagerly, so any exception from InputDefinition.fromConfig is thrown while
     * WindowsConfig is being constructed.
     */
    val packageExtras = PackageExtras()
}
