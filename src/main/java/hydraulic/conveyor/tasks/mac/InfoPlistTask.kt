/*
 * Produces a Mac app bundle's Info.plist as a Typesafe Config object. It starts from the result of
 * the signing Info.plist task and layers on Sparkle update settings, URL scheme handlers and file
 * associations. build chains these three steps in order, checks that CFBundleVersion contains only
 * dot-separated integers, and then writes the plist into the task's output. Cached results are
 * read back through plistToConfigValue, which parses the plist with dd-plist and turns its arrays
 * into lists so the config library can wrap them.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigFactory.parseMap
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueFactory.fromIterable
import com.typesafe.config.ConfigValueFactory.fromMap
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.ConfigAsPList
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import com.dd.plist.NSObject
import com.dd.plist.PropertyListParser
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType
import dev.hydraulic.types.machines.CPUArchitectures
import kotlin.io.path.inputStream

/**
 * Cached task whose result is the finished Info.plist. signingInfoPlistTask supplies the base
 * dictionary, so its result must be available when build runs; config, keys and cpu supply
 * everything layered on top.
 */
@MacMachineScope
class InfoPlistTask(
    build: ConveyorBuildContext,
    private val config: MacConfigAccess,
    private val keys: MacKeys,
    private val cpu: CPUArchitecture,
    private val signingInfoPlistTask: SigningInfoPlistTask,
) : CachedBuildTask<ConfigObject>(build, 6), CanRequireSigningKey {
    /**
     * The cache key is only the string form of config, so any config change that alters its
     * toString output gives a new cache entry.
     */
    override fun getCacheKey(): String = config.toString()

    override fun loadFrom(cacheEntry: Path): ConfigObject {
        // Reads back the same file name that build writes into the cache entry.
        val path = cacheEntry.resolve("Info.plist")
        return plistToConfigValue(path)
    }

    override fun build(shell: Shell) {
        // Every step of this chain returns a new ConfigObject. Sparkle values are merged as
        // fallbacks, so keys already in the base plist win over them. URL types and document types
        // are set with withValue, which replaces any existing entry outright.
        val plist = signingInfoPlistTask.result
            .configureSparkle()
            .maybeConfigureURLHandlers()
            .maybeConfigureFileAssociations()

        // getString throws if CFBundleVersion is absent. For example, "1.2.3" passes, while
        // "1.2.3-beta" fails on "3-beta". "1..2" and an empty string also fail, because an empty
        // segment does not parse as an integer.
        val version = plist.toConfig().getString("CFBundleVersion")
        UserError.verify(version.split(".").all { it.toIntOrNull() != null },
                "Mac app bundles are picky about version numbers. They must consist solely of numbers separated by dots.\n" +
                        "You are trying to use: $version which doesn't comply with the rules.\n" +
                        "See: https://developer.apple.com/documentation/bundleresources/information_property_list/cfbundleversion\n" +
                        "Or, try overriding `app.mac.info-plist.CFBundleVersion` with a version number they will accept."
        )

        shell.write("Info.plist", ConfigAsPList.asApplePList(plist, 4))
    }

    private fun ConfigObject.configureSparkle(): ConfigObject {
        var result: ConfigObject = this

        // User overrides take precedence.
        result = result.withFallback(config.sparkleOptions)

        // Because this is applied as a fallback, an SUFeedURL or SUPublicEDKey already present
        // from the plist or sparkleOptions is kept. The feed URL depends on the CPU architecture
        // this task was built for.
        result = result.configureSparkleModify(
            "SUFeedURL" to config.sparkleURL(cpu),
            "SUPublicEDKey" to this@InfoPlistTask.keys.sparklePublicKeyAsString
        )

        val baseURL = config.baseURL
        // Any non-https base URL gets the transport exception below. The warning is skipped only
        // when the host is localhost or 127.0.0.1.
        if (baseURL.scheme != "https") {
            if (baseURL.host !in listOf("localhost", "127.0.0.1"))
                PrintUtils.warnOnce("Update serving site ${baseURL.host} doesn't use HTTPS, the resulting app may be insecure.")
            // These options are http/https specific, so when https URL, keep the defaults.
            // When http, we want it to work and automatically disable HTTPS requirements.
            val s = "\"${baseURL.host}\""
            // The exception covers the base URL host and its subdomains, keyed by the quoted host
            // string. As a fallback, it does not overwrite NSAppTransportSecurity entries that are
            // already set.
            result = result.configureSparkleModify(
                "NSAppTransportSecurity" to mapOf(
                    "NSExceptionDomains" to mapOf(
                        s to mapOf(
                            "NSIncludesSubdomains" to true,
                            "NSExceptionAllowsInsecureHTTPLoads" to true,
                            "NSThirdPartyExceptionAllowsInsecureHTTPLoads" to true
                        )
                    )
                )
            )
        }

        // NONE leaves the automatic-update keys untouched. BACKGROUND and AGGRESSIVE default all
        // three keys to true, and MANUAL defaults them to false. Explicit values set earlier still
        // win.
        result = when (config.updateMode) {
            AppConfig.UpdatesMode.NONE -> result
            AppConfig.UpdatesMode.BACKGROUND, AppConfig.UpdatesMode.AGGRESSIVE ->
                result.configureSparkleModify(
                    "SUEnableAutomaticChecks" to true,
                    "SUAllowsAutomaticUpdates" to true,
                    "SUAutomaticallyUpdate" to true,
                )

            AppConfig.UpdatesMode.MANUAL -> result.configureSparkleModify(
                "SUAutomaticallyUpdate" to false,
                "SUAllowsAutomaticUpdates" to false,
                "SUEnableAutomaticChecks" to false,
            )
        }

        // Defaults to true only in AGGRESSIVE mode and to false in every other mode, including
        // NONE.
        result = result.configureSparkleModify("COEnableAggressiveUpdates" to (config.updateMode == AppConfig.UpdatesMode.AGGRESSIVE))

        return result
    }

    private fun ConfigObject.maybeConfigureURLHandlers(): ConfigObject {
        var result: ConfigObject = this

        // With no URL schemes the plist is returned unchanged. Otherwise CFBundleURLTypes becomes
        // a single Viewer entry listing every scheme, replacing any earlier value.
        if (config.urlSchemes.isNotEmpty()) {
            result = result.withValue("CFBundleURLTypes", fromIterable(listOf(fromMap(mapOf(
                "CFBundleTypeRole" to "Viewer",
                "CFBundleURLName" to config.rdnsName,
                "CFBundleURLSchemes" to config.urlSchemes
            )))))
        }

        return result
    }

    private fun ConfigObject.maybeConfigureFileAssociations(): ConfigObject {
        var result: ConfigObject = this

        if (config.fileAssociations.isNotEmpty()) {
            // The identifiers and extension lookups here decide which UTIs and extensions count as
            // known. Anything unknown is declared as a new exported type.
            val types = UTTypes.load(toConfig())
            val contentTypes = mutableSetOf<String>()

            for (assoc in config.fileAssociations) {
                var singleUsePUTI: String? = null    // Built-in type not found

                val uti = assoc.uti
                if (uti != null) {
                    if (uti !in types.identifiers) {
                        // An unknown UTI with neither extensions nor a MIME type only triggers a
                        // warning. It is still added to contentTypes below, but no type
                        // declaration is generated for it.
                        if (assoc.extensions.isEmpty() && assoc.mimeType == null) {
                            MimeTypedString.markdown("Unknown Uniform Type Identifier: `$uti`. You might need to define your own data type. See https://conveyor.hydraulic.dev/redir/mac-file-associations for help.").also {
                                PrintUtils.warnOnce(it)
                            }
                        } else {
                            singleUsePUTI = uti
                            MimeTypedString.markdown("Unknown Uniform Type Identifier: `$uti`. For convenience, it will be added to your Info.plist under UTExportedTypeDeclarations. If you need to fine tune your data type, see https://conveyor.hydraulic.dev/redir/mac-file-associations for help.").also {
                                PrintUtils.printInfo(it)
                            }
                        }
                    }
                    contentTypes.add(uti)
                }

                for(ext in assoc.extensions) {
                    val type = types.identifierByExtension[ext]
                    if(type == null) {
                        // Only the first unknown extension names the new type. For example, with
                        // rdnsName com.example.app and unknown extensions [foo, bar], the type is
                        // com.example.app.foo, and it covers both extensions.
                        if (singleUsePUTI == null) {
                            singleUsePUTI = "${config.rdnsName}.$ext"
                            MimeTypedString.markdown("Could not find Apple Uniform Type Identifier for file extension `.$ext`. "+
                                    "For convenience, A new one named `$singleUsePUTI` will be added to your Info.plist under UTExportedTypeDeclarations. "+
                                    "If you need to fine tune your data type, see  https://conveyor.hydraulic.dev/redir/mac-file-associations for help.").also{
                                PrintUtils.printInfo(it)
                            }
                        }
                    } else {
                        contentTypes.add(type)
                    }
                }

                if(singleUsePUTI != null) {
                    // This never hits an empty list. singleUsePUTI is set only when extensions
                    // exist or a MIME type is given, and in the second case the Elvis operator
                    // skips first(). In the example above the MIME type becomes
                    // application/vnd.com.example.app.foo.
                    val mime =
                        assoc.mimeType ?: "application/vnd.${config.rdnsName}.${assoc.extensions.first()}"
                    result = result.addNewUTType(singleUsePUTI, assoc.extensions, mime)
                    contentTypes.add(singleUsePUTI)
                }
            }

            val t = contentTypes.toSet()

            // contentTypes is a set, so a type named by several associations appears once. All of
            // them share one CFBundleDocumentTypes entry, which replaces any earlier one.
            if(t.isNotEmpty()) {
                result = result.withValue(
                    "CFBundleDocumentTypes", fromIterable(listOf(mapOf(
                        "CFBundleTypeName" to "file-associations",
                        "LSItemContentTypes" to t
                    )))
                )
            }
        }

        return result
    }

    private fun ConfigObject.addNewUTType(uti: String, extensions: List<String>, mimeType: String): ConfigObject {

        // Existing exported declarations are copied into a mutable list and kept. The new
        // declaration is appended after them, and the whole list is written back.
        val existing = if (containsKey("UTExportedTypeDeclarations")) {
            toConfig().getList("UTExportedTypeDeclarations").toMutableList()
        } else {
            mutableListOf()
        }

        val newList = fromMap(
            mapOf(
                "UTTypeConformsTo" to listOf("public.data"),
                "UTTypeIdentifier" to uti,
                "UTTypeTagSpecification" to mapOf(
                    "public.filename-extension" to extensions,
                    "public.mime-type" to listOf(mimeType)
                )
            )
        )

        existing.add(newList)

        return this.withValue(
            "UTExportedTypeDeclarations", fromIterable(existing)
        )
    }

    /**
     * Builds a config from the pairs and uses it only as a fallback, so it fills keys that are
     * absent and never overrides present ones. If the same key is passed twice, mapOf keeps the
     * last value.
     */
    private fun ConfigObject.configureSparkleModify(vararg pairs: Pair<String, Any>) =
        withFallback(parseMap(mapOf(*pairs)))
}

/**
 * Minimum macOS version string for each supported CPU architecture.
 */
val CONVEYOR_LS_MINIMUM_SYSTEM_VERSION = mapOf(
    CPUArchitectures.AMD64 to "10.14.0",
    CPUArchitectures.AARCH64 to "11.0"
)

const val INFO_PLIST_FILENAME = "Info.plist"

const val FILE_ASSOCIATIONS_HELP_LINK = "https://docs.example/redir/mac-file-associations"

// Recursively turns arrays into lists so the config library can convert the plist contents.
private fun Any?.convertArrays(): Any? {
    return if (this is Array<*>)
        this.toList().map { it.convertArrays() }
    else if (this is Map<*, *>)
            this.mapValues { (_, value) -> value.convertArrays() }
        else if (this is Set<*>)
            this.map { it.convertArrays() }.toSet()
        else
            this
}

/**
 * A null NSObject yields null, which fromAnyRef turns into a config null value. That value then
 * fails the OBJECT check in plistToConfigValue.
 */
private fun NSObject?.toConfigValue(): ConfigValue {
    val obj = this?.toJavaObject().convertArrays()
    return ConfigValueFactory.fromAnyRef(obj)
}

fun plistToConfigValue(plistPath: Path): ConfigObject {
    // The stream is closed by use, even if parsing throws.
    val plist = plistPath.inputStream().use {
        PropertyListParser.parse(it)
    }
    val asConfig = plist.toConfigValue()
    val type = asConfig.valueType()
    // Only a dictionary root is accepted. For example, a plist whose root is an array converts to
    // LIST and ends in an IllegalStateException from error.
    if (type != ConfigValueType.OBJECT)
        error(
            "${plistPath.fileName} is an unknown format, root object is " + plist?.javaClass?.simpleName + ", converted object was " + asConfig.valueType() + ". Could the file have been corrupted?"
        )
    return asConfig as ConfigObject
}
