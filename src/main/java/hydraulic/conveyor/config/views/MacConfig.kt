/*
 * Reads the `app.mac` config section. It covers which key and certificate sign the Mac app,
 * whether signing and notarization happen and how, and the Info.plist entries and bundle extras
 * for each CPU. The signing and notarization settings are decoded from a boolean, string or object
 * into nested config classes, and the getters at the top derive the signing state from them. The
 * Info.plist entries and bundle extras for amd64 and aarch64 are built when the object is
 * constructed. A missing `info-plist` section therefore fails construction at once.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType

import hydraulic.config.ConfigReaders
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.optAndConvertOr
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.config.InputDefinition

import java.nio.file.Path

class MacConfig(private val obj: Config): KeyConfig {
    /**
     * A self-signed certificate setting only counts while no external app signing script is set.
     * Once one is set, this is false whatever the certificate says.
     */
    override val isSelfSigned: Boolean get() = super.isSelfSigned && !isExternallySigned
    /**
     * True for any sign value that decodes to a SigningConfig: `true`, `"true"` or an object, even
     * an empty one.
     */
    val signingRequested get() = sign != null
    /**
     * Only the app script counts; a binary script alone leaves this false.
     */
    val isExternallySigned get() = sign?.scripts?.app != null
    val isExternallyNotarized get() = notarization?.external != null

    override val signingKey: SigningKeyConfig by reqAndConvert(obj) { v: ConfigValue -> SigningKeyConfig.fromConfigValue(v) }
    override val certificate: String by req(obj)
    override val certificateAsPath: Path get() = ConfigReaders.getFilePathFromKey(obj, "certificate")
    override val signingKeyAlias: String? by opt(obj)

    val updates: AppConfig.UpdatesMode by req(obj)
    val sparkleOptions: ConfigObject by optOr(obj, ConfigFactory.empty().root())
    val injectSparkleLoader: Boolean by req(obj)
    val checkBinaryVersions: Boolean by req(obj)
    val entitlementsPlist: ConfigObject by req(obj)
    val skipFrameworkSymlinkRemoval: List<String> by optOr(obj, emptyList())
    val deltas: Int by req(obj)
    val fileAssociations: List<UTIFileAssociation> by optAndConvertOr(obj, emptyList()) { list: List<ConfigValue> ->
        list.map { UTIFileAssociation.fromConfigValue(it) }
    }

    val sign: SigningConfig? by optAndConvert(obj) { v: ConfigValue ->
        when (v.valueType()) {
            // String.toBoolean is true only for "true" in any letter case, so a string such as
            // "yes" decodes to null, the same as false.
            ConfigValueType.STRING -> if ((v.unwrapped() as String).toBoolean()) SigningConfig(ConfigFactory.empty()) else null
            ConfigValueType.BOOLEAN -> if (v.unwrapped() as Boolean) SigningConfig(ConfigFactory.empty()) else null
            // An object turns signing on even when it sets no scripts.
            ConfigValueType.OBJECT -> SigningConfig((v as ConfigObject).toConfig())
            else -> throw ConfigException.BadValue(v.origin(), "app.mac.sign", "Must be either a boolean or object.")
        }
    }

    class SigningConfig(obj: Config) {
        val scripts: SigningScripts? by optAndConvert(obj) { c: Config -> SigningScripts(c) }
    }

    /** Commands that sign the app bundle ([app]) and single Mach-O files ([binary]); [obj] is where they were set. */
    class SigningScripts(val obj: Config) {
        val app: String? by opt(obj)
        val binary: String? by opt(obj)

        override fun toString() = """
                App signing script: ${summarizeExternalSigningScript(app)}
                Binary signing script: ${summarizeExternalSigningScript(binary)}
            """.trimIndent()
    }

    val notarization: NotarizationConfig? by optAndConvert(obj) { c: Config -> NotarizationConfig(c) }

    /**
     * How to notarize: with an App Store Connect API key (`issuer-id`, `key-id`, `private-key`), an Apple ID
     * (`team-id`, `apple-id`, `app-specific-password`) or an external `script`, all set directly in `app.mac.notarization`.
     */
    class NotarizationConfig(obj: Config) {
        class AppStoreConnectApiKey(obj: Config) {
            val keyId: String by req(obj)
            val issuerId: String by req(obj)
            val privateKey: Path = ConfigReaders.getFilePathFromKey(obj, "private-key")
        }

        class Legacy(obj: Config) {
            val teamID: String by req(obj)
            val appleID: String by req(obj)
            val appSpecificPassword: String by req(obj)
        }

        class External(val obj: Config) {
            val script: String by req(obj)
        }

        class Control(obj: Config) {
            val timeoutSeconds: Int? by opt(obj)
            val bestEffortStapling: Boolean by optOr(obj, false)
        }

        /**
         * Each form is picked by whether one key is present, so more than one can be non-null. For
         * example, setting both `private-key` and `script` gives both appStoreConnectApiKey and
         * external.
         */
        val appStoreConnectApiKey: AppStoreConnectApiKey? = if (obj.hasPath("private-key")) AppStoreConnectApiKey(obj) else null
        val legacy: Legacy? = if (obj.hasPath("apple-id")) Legacy(obj) else null
        val external: External? = if (obj.hasPath("script")) External(obj) else null
        val control: Control = Control(obj)

        /**
         * At least one form must be set. A section holding only control settings, such as a
         * timeout, is rejected.
         */
        init {
            if (appStoreConnectApiKey == null && legacy == null && external == null)
                throw ConfigException.BadValue(obj.origin(), "app.mac.notarization",
                    "Set either issuer-id, key-id and private-key, or team-id, apple-id and app-specific-password, or script.")
        }
    }

    /** The Info.plist entries for each CPU: `info-plist` overridden by `<cpu>.info-plist`. */
    inner class InfoPlist {
        val amd64: ConfigObject = infoPlistFor("amd64")
        val aarch64: ConfigObject = infoPlistFor("aarch64")
    }

    val infoPlist = InfoPlist()

    private fun infoPlistFor(cpu: String): ConfigObject {
        val generic = obj.getConfig("info-plist")
        // The CPU section's keys win, and `info-plist` fills in the rest, with nested objects
        // merged. For example, `info-plist {A = 1, B = 2}` with `aarch64.info-plist {B = 3}` gives
        // A = 1, B = 3 for aarch64 and A = 1, B = 2 for amd64.
        return (if (obj.hasPath("$cpu.info-plist")) obj.getConfig("$cpu.info-plist").withFallback(generic) else generic).root()
    }

    /** Extra files for the bundle of each CPU: `bundle-extras` and `<cpu>.bundle-extras`. */
    inner class BundleExtras {
        val amd64: List<InputDefinition> = bundleExtrasFor("amd64")
        val aarch64: List<InputDefinition> = bundleExtrasFor("aarch64")
    }

    val bundleExtras = BundleExtras()

    /**
     * Generic extras come before the CPU's own ones, and missing sections are skipped, so having
     * neither section gives an empty list.
     */
    private fun bundleExtrasFor(cpu: String): List<InputDefinition> =
        listOf("bundle-extras", "$cpu.bundle-extras").filter { obj.hasPath(it) }.flatMap { InputDefinition.fromConfig(it, obj) }

    /** A file association that can also name an Apple Uniform Type Identifier. */
    class UTIFileAssociation(obj: Config) : FileAssociation.FileAssociationConfig(obj) {
        val uti: String? by opt(obj)

        /**
         * Extensions txt and md, mime type text/plain and UTI public.plain-text give `.txt .md
         * text/plain UTI public.plain-text`. Absent parts are left out without adding extra
         * spaces.
         */
        override fun toString() = listOfNotNull(
            extensions.takeIf { it.isNotEmpty() }?.joinToString(" ") { ".$it" }, mimeType, uti?.let { "UTI $it" }
        ).joinToString(" ")

        companion object {
            // A non-object value is parsed by FileAssociation's own rules and then rebuilt with
            // only extensions and mime-type, so such an entry never has a UTI.
            fun fromConfigValue(value: ConfigValue): UTIFileAssociation =
                if (value.valueType() == ConfigValueType.OBJECT)
                    UTIFileAssociation((value as ConfigObject).toConfig())
                else FileAssociation.fromConfigValue(value).let {
                    UTIFileAssociation(ConfigValueFactory.fromMap(mapOf("extensions" to it.extensions, "mime-type" to it.mimeType)).toConfig())
                }
        }
    }
}
