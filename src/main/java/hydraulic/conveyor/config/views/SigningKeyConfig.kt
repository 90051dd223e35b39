/*
 * Decodes a `signing-key` setting into its source. The source is a key derived from the root key,
 * a key store file or PKCS#11 driver library, or the settings of cloud signing services.
 * fromConfigValue is the only way to build one. It checks the value's type, resolves relative
 * paths and rejects objects that name no source. Cloud settings are read only from an object
 * value, so a string setting never has any.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigReaders
import hydraulic.config.opt
import hydraulic.config.optOr
import hydraulic.config.req
import java.nio.file.Path

/**
 * Where a signing key comes from: `derived` from the root key, a key store file or a hardware token driver
 * (a string path, or an object with `path`, `password` and `driver-config`), or a cloud signing service.
 */
class SigningKeyConfig private constructor(
    val derived: Boolean,
    val keyStoreOrDriver: KeyStoreOrDriver?,
    private val obj: Config?,
) {
    class KeyStoreOrDriver(val path: Path, val password: String?, val driverConfig: Map<String, String>) {
        override fun toString() = path.toString()
    }

    class SslEsigner(obj: Config) {
        val url: String? by opt(obj)
        val username: String by req(obj)
        val password: String by req(obj)
        val totpSecret: String by req(obj)
    }

    class Aws(obj: Config) {
        val region: String by req(obj)
        val accessKeyId: String by req(obj)
        val secretAccessKey: String by req(obj)
        val sessionToken: String? by opt(obj)
    }

    class DigiCertOne(obj: Config) {
        val apiKey: String by req(obj)
        val authCertificate: Path = ConfigReaders.getFilePathFromKey(obj, "auth-certificate")
        val password: String by req(obj)
    }

    class AzureKeyVault(obj: Config) {
        val vaultName: String by req(obj)
        val apiAccessToken: String by req(obj)
    }

    /**
     * Each service is read from its own key of the object. obj is null for string values, which
     * leaves all four null.
     */
    val sslEsigner: SslEsigner? = obj?.let { ConfigReaders.read(it, "ssl-esigner", SslEsigner::class.java) }
    val aws: Aws? = obj?.let { ConfigReaders.read(it, "aws", Aws::class.java) }
    val digiCertOne: DigiCertOne? = obj?.let { ConfigReaders.read(it, "digicert-one", DigiCertOne::class.java) }
    val azureKeyVault: AzureKeyVault? = obj?.let { ConfigReaders.read(it, "azure-key-vault", AzureKeyVault::class.java) }

    val isCloudSigning: Boolean get() = sslEsigner != null || aws != null || digiCertOne != null || azureKeyVault != null

    /** A PKCS#11 driver library rather than a key store file. */
    val isHardwareKey: Boolean
        get() = keyStoreOrDriver?.path?.fileName?.toString()?.let { name -> DRIVER_EXTENSIONS.any { name.endsWith(it) } } == true

    /**
     * Derived comes first, then the path; otherwise the configured services are joined by commas,
     * for example `aws, azure-key-vault`.
     */
    override fun toString() = when {
        derived -> "derived"
        keyStoreOrDriver != null -> keyStoreOrDriver.toString()
        else -> listOfNotNull(sslEsigner?.let { "ssl-esigner" }, aws?.let { "aws" }, digiCertOne?.let { "digicert-one" },
            azureKeyVault?.let { "azure-key-vault" }).joinToString()
    }

    companion object {
        /**
         * isHardwareKey checks the file name against these endings. `libpkcs11.so` counts as a
         * driver and `signing.p12` doesn't. A derived or cloud-only key has no path, so it is
         * never a hardware key.
         */
        private val DRIVER_EXTENSIONS = listOf(".so", ".dll", ".dylib")

        fun fromConfigValue(value: ConfigValue): SigningKeyConfig = when (value.valueType()) {
            ConfigValueType.STRING -> {
                val str = value.unwrapped() as String
                // Only the exact lowercase string `derived` means a derived key; any other string,
                // including `Derived`, is taken as a path.
                if (str == "derived")
                    SigningKeyConfig(true, null, null)
                else
                    SigningKeyConfig(false, KeyStoreOrDriver(pathFrom(value, str), null, emptyMap()), null)
            }
            ConfigValueType.OBJECT -> {
                val obj = (value as ConfigObject).toConfig()
                // password and driver-config are read only alongside a path; without a path they
                // are ignored.
                val keyStore = if (obj.hasPath("path")) {
                    val options = KeyStoreOptions(obj)
                    KeyStoreOrDriver(ConfigReaders.getFilePathFromKey(obj, "path"), options.password, options.driverConfig)
                } else null
                // The check runs on the built object because isCloudSigning needs the cloud
                // settings parsed from obj.
                SigningKeyConfig(false, keyStore, obj).also {
                    if (keyStore == null && !it.isCloudSigning)
                        throw ConfigException.BadValue(value.origin(), "signing-key", "Must have a path, or the settings of a cloud signing service.")
                }
            }
            else -> throw ConfigException.BadValue(value.origin(), "signing-key", "Must be 'derived', a path or an object.")
        }

        /**
         * A relative path is resolved against the directory of the config file it came from. For
         * example, `keys/sign.p12` set in `/home/u/app.conf` gives `/home/u/keys/sign.p12`. An
         * absolute path stays as it is, and a value with no file origin keeps the path as written.
         */
        private fun pathFrom(value: ConfigValue, str: String): Path {
            val file = Path.of(str)
            return value.origin().filename()?.let { Path.of(it).parent?.resolve(file) } ?: file
        }
    }

    private class KeyStoreOptions(obj: Config) {
        val password: String? by opt(obj)
        val driverConfig: Map<String, String> by optOr(obj, emptyMap())
    }
}
