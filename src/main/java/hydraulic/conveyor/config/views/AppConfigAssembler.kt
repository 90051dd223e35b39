package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigAssembler
import hydraulic.config.ConfigBuilder
import hydraulic.config.buildConfig
import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.Conveyor
import hydraulic.cryptography.convertToX500CN
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import hydraulic.utils.os.OperatingSystemPaths
import org.tinylog.kotlin.Logger
import java.nio.file.Paths
import java.util.Locale
import java.util.SortedSet
import java.util.TreeSet

class AppConfigAssembler(private val origin: ConfigOrigin, private val compatibilityLevel: Int) : ConfigAssembler {

    /**
     * Returns null if any step throws. An empty segment, as in "app--1.0.jar", makes first()
     * throw. Underscores become dashes in the name, so "my_app-1.0.jar" gives ("my-app", "1.0").
     */
    private fun extractNameAndVersionFromFileName(fileName: String): Pair<String, String?>? {
        return try {
            // Split on dashes and underscores.
            val splitted = fileName.split('-', '_')
            if (splitted.size == 1)
                // Case 1: "KotlinDeveloperTools.app" where no version is given.
                splitted[0].split('.').first() to null
            else {
                // Case 2: "app-2.0.jar": leading non-numeric parts form the name, the numeric parts after them the version.
                val fsname = splitted.takeWhile { !it.first().isDigit() }
                val rest = splitted.drop(fsname.size).joinToString("-")
                // Case 3: "my-tool.jar" where no version is given: the name ends at the extension, as in case 1.
                if (rest.isEmpty()) return fsname.joinToString("-").split('.').first() to null
                // Only dot-parts starting with a digit form the version, which drops the
                // extension. Example: rest "2.0.jar" gives "2.0"; "1-beta.jar" gives "1-beta".
                val version = rest.split('.').takeWhile { it.first().isDigit() }
                fsname.joinToString("-") to version.joinToString(".")
            }
        } catch (e: Exception) {
            Logger.debug { "Couldn't extract name and version from file name: $fileName (${e.message})" }
            null
        }
    }

    // Transform e.g. "something-foo" into "Something Foo".
    private fun fsNameToDisplayName(fsName: String): String {
        // Splits on dashes and dots and stops at the first part starting with a digit. "my-app-2"
        // and "my.app" both give "My App".
        return fsName.split('-', '.').takeWhile { !it.first().isDigit() }.joinToString(" ") { tok ->
                if (tok.isNotEmpty())
                    tok[0].let { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } + tok.substring(1)
                else
                    tok
        }
    }

    /**
     * Every level below a cutoff gets that cutoff's legacy layer, and lower levels get more
     * layers. Example: level 9 gets the layers for 16, 12, 11 and 10, but not 7. Each later layer
     * wraps the previous one, so an older default has higher priority.
     */
    private fun enhancedDefaults(staticDefaults: Config): Config {
        val withLevel15: Config
        val withLevel11: Config
        val withLevel7: Config
        val withLevel10: Config
        if (compatibilityLevel >= 16)
            return staticDefaults
        else
            withLevel15 = applyCompatibilityLevelConfig(staticDefaults, 16, """
            app.linux.debian.distribution.name = focal
        """)

        if (compatibilityLevel >= 12)
            return withLevel15
        else
            withLevel11 = applyCompatibilityLevelConfig(withLevel15, 12, """
             app.windows.manifests.msix.background-color = "#ffffff"
             app.electron.asar = false
             app.electron.prune = false
             app.theme = light
        """)
        if (compatibilityLevel >= 11)
            return withLevel11
        else
            withLevel10 = applyCompatibilityLevelConfig(withLevel11, 11, """
             app.mac.deltas = 0
        """)
        if (compatibilityLevel >= 10)
            return withLevel10

        else
            withLevel7 = applyCompatibilityLevelConfig(withLevel10, 10, """
            app.windows.manifests.msix.reinstall-if-required = false
        """)
        if (compatibilityLevel >= 7)
            return withLevel7
        else {
            // ${'$'} writes literal HOCON substitutions. They stay unresolved until assemble()
            // calls resolve() on the merged config, so they can point at values calculated later.
            return applyCompatibilityLevelConfig(withLevel7, 7, """
                app {
                    icons = [ "icon-*.png" ]

                    linux.symlinks = [
                        ${'$'}{app.linux.prefix}/bin/${'$'}{app.fsname} -> ${'$'}{app.linux.install-path}/bin/${'$'}{app.fsname}
                        logs -> /var/log/${'$'}{app.long-fsname-dir}
                        data -> /var/lib/${'$'}{app.linux.var-lib-dir}
                        cache -> /var/cache/${'$'}{app.long-fsname-dir}
                    ]
                    
                    jvm {
                        extract-native-libraries = true
                        
                        system-properties {
                            // Java Native Access: https://github.com/java-native-access/jna/issues/384
                            jna.nosys = false
                        
                            // FlatLAF: a modern Swing theme.
                            flatlaf.nativeLibraryPath = system
                        }
                    }
                }    
        """)
        }
    }

    /**
     * The given old defaults override the passed config and fall back to it for everything else.
     */
    private fun applyCompatibilityLevelConfig(result: Config, settingsFromBeforeLevel: Int, oldDefaults: String): Config {
        // The old defaults take priority over the given config.
        val oldDefaultsTrimmed = oldDefaults.trimIndent()
        Logger.debug { "Applying pre-v$settingsFromBeforeLevel defaults due to compatibility level:\n$oldDefaultsTrimmed" }
        // The origin text tells a user tracing a value that it came from legacy defaults and from
        // which level.
        return ConfigFactory.parseString(oldDefaultsTrimmed, ConfigParseOptions.defaults().setOriginDescription("Conveyor legacy defaults (v < $settingsFromBeforeLevel)"))
            .withFallback(result)
    }

    /** Conveyor's install directory (the app.dir system property), which the static defaults take files from. */
    private fun installDirectory(): Config =
        ConfigFactory.parseMap(mapOf("internal.conveyor.app-dir" to (System.getProperty("app.dir") ?: "")), "Conveyor's install directory")

    @Suppress("NAME_SHADOWING")
    override fun assemble(initial: Config, defaults: Config): Config {
        // Merge: user provided settings > static defaults from reference.conf > calculated defaults.
        var result = initial.withFallback(enhancedDefaults(defaults)).withFallback(installDirectory())

        // Calculate additional defaults.
        val assembledDefaults = try {
            result.buildConfig("Calculated defaults") { assembleDefaults() }
        } catch (e: ConfigException.NotResolved) {
            Logger.debug(e) { "Error whilst calculating config defaults." }
            val causes = mutableListOf(
                    "Make sure you've filled out the mandatory fields.",
                    "Check that your inputs list doesn't indirectly depend on a value being calculated from it.",
                    "Try setting auto-calculated values like app.fsname or app.version explicitly."
            )
            // Turns e.g. "...substitution not resolved: ConfigReference(${app.fsname})" into
            // "Substitution not resolved: ${app.fsname}". This becomes the first suggested cause.
            val marker = "substitution not resolved: "
            val missingSubstitution = e.message?.indexOf(marker) ?: -1
            if (missingSubstitution >= 0) {
                val key = e.message!!.substring(missingSubstitution)
                        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                        .replace("ConfigReference(", "")
                        .removeSuffix(")")
                causes.add(0, key)
            }
            throw UserError("Default values can't be resolved.\n" + causes.bulletedList())
        } catch (e: Exception) {
            // Other failures are logged and rethrown unchanged, with no user-friendly wrapping.
            Logger.debug { "Error whilst calculating config defaults." }
            throw e
        }
        Logger.debug { "Computed additional config values:\n${ConfigUtilities.renderToFlatProperties(assembledDefaults)}" }

        // Merge with previous config and resolve.
        result = result.withFallback(assembledDefaults).resolve()

        // Make sure app version is a string (and not a number).
        val version = result.getString("app.version")

        // Re-add app.version to the config with an origin (so we can trace this calculated value back).
        result = result.withValue(
            "app.version",
            ConfigValueFactory.fromAnyRef(version).withOrigin(result.getValue("app.version").origin())
        )

        // If a vcs-url is found, then check to see if they have disabled the badge.
        // Open source projects are expected to advertise Conveyor, so the badge is always enabled for them.
        if (compatibilityLevel >= 10 && result.hasPath("app.vcs-url")) {
            // The warning is shown only when the badge was absent or off. Either way the badge is
            // forced on below, but only from compatibility level 10.
            if (!result.hasPath("app.site.show-conveyor-badge") || !result.getBoolean("app.site.show-conveyor-badge")) {
                PrintUtils.warnOnce("Open source projects are required to advertise Conveyor; re-enabling the Conveyor badge in the download site.")
            }
            result = result.withValue("app.site.show-conveyor-badge", ConfigValueFactory.fromAnyRef(true))
        }

        return result
    }

    private fun ConfigBuilder.calculateMachinesKey() {
        // Calculate a default machines list using arch-specific inputs and arch-independent inputs.
        //
        // We check 2 conditions to calculate our machines list:
        // 1. The machines that have inputs in 'app.jvm' are the starting machine list. If there are
        //    none then the 'app' section is used instead.
        // 2. If the msvc section resolves to the same inputs as the base section for a Windows
        //    architecture, then we remove that arch as a target.
        var machines: SortedSet<Machine> = TreeSet()
        // first, we need to check for any input file sections. If the base example has one, then add it
        // as a possible arch.
        if (partial.hasPath("app.jvm")) {
            val archInput = partial.getConfig("app.jvm")
            machines = archInput.fromSection()
        }

        // if there are no machines found yet, we will use the base 'app' section to search for
        // possible arch targets.
        if (machines.isEmpty()) {
            val baseInput = partial.getConfig("app")
            machines = baseInput.fromSection()
        }

        // If this project is using the msvc section, then calculate the differences between that 
        // and the _base_ section for x64 and aarch64.
        if (partial.hasPath("msvc")) {
            val windowsMachines = listOf(Machine.WINDOWS_AMD64, Machine.WINDOWS_AARCH64)

            // A Windows arch is dropped when its msvc inputs equal the base app inputs for that
            // arch. A machine already absent is unaffected.
            windowsMachines.forEach MachineArchLoop@ { machine ->
                // If there is an arch-specific input block for a target arch, but that resolves
                // to the _base_, then the arch-specific input is doing nothing and we remove
                // the arch as a target.
                val archInput = partial.getConfig("msvc")
                val resource = archInput.inputsFor(machine, this@AppConfigAssembler.origin)
                val baseInput = partial.getConfig("app")
                if (resource == baseInput.inputsFor(machine, this@AppConfigAssembler.origin)) {
                    machines.remove(machine)
                    return@MachineArchLoop
                }
            }
        }

        // If there's no input section for a given OS, remove that as a possible target.
        if (!partial.hasPath("app.mac.inputs"))
            // An OS stays a target only if it has its own inputs section.
            machines.removeIf { it.os == OperatingSystems.macOS }

        if (!partial.hasPath("app.windows.inputs"))
            machines.removeIf { it.os == OperatingSystems.Windows }

        if (!partial.hasPath("app.linux.inputs"))
            machines.removeIf { it.os == OperatingSystems.Linux }

        // Remove machines not supported by conveyor.
        machines.removeIf { it !in Conveyor.supportedMachines }

        // Windows and Linux ARM64 machines aren't targeted by default.
        machines.removeIf { it in setOf(Machine.WINDOWS_AARCH64, Machine.LINUX_AARCH64) }

        // Write default machines list.
        put("app.machines", machines.map { it.toString() })
    }

    private fun ConfigBuilder.calculateWindowsVersionQuad() {
        derive("app.version", "app.windows.manifests.version-quad") {
            val numericVersion = it.takeWhile { it.isDigit() || it == '.' }
            val splitted = numericVersion.split('.').toMutableList()
            val revisionInt = partial.getInt("app.revision")

            if (revisionInt > 0) {
                if (splitted.size >= 4) {
                    PrintUtils.printWarning("Your version number already contains 4 components, leaving no space in the Windows version quad for the revision number.")
                } else {
                    splitted.add(revisionInt.toString())
                }
            }

            while (splitted.size < 4) {
                splitted.add("0")
            }

            splitted.take(4).joinToString(".")
        }
    }

    private fun Config.fromSection(): SortedSet<Machine> {
        // For each supported machine, check to see if the config passed in has _any_ resources
        // defined. If so, then we add the machine target.
        return Conveyor.supportedMachines.mapNotNull { machine ->
            val inputs = this.inputsFor(machine, this@AppConfigAssembler.origin)
            // A machine counts only if it has at least one input; null and empty lists are both
            // skipped.
            if (!inputs.isNullOrEmpty()) machine else null
        }.toSortedSet()
    }

    private fun rejectUnparseableFirstFile(pair: Pair<String, String?>?) {
        if (pair == null)
            throw UserError("No explicit name/version are supplied but the first input could not be parsed, so we can't derive appropriate default values. Please specify the fsname and version keys specifically, or make sure your primary application file is the first input (without globbing).")
    }

    private fun ConfigBuilder.assembleDefaults() {
        // Try to work out first file name so we can base the version and fsname values off it.
        val inputs = try {
            // With unresolved inputs, nothing is derived from the first file, so fsname and
            // version must then be given explicitly.
            InputDefinition.fromConfig("app.inputs", partial)
        } catch (e: ConfigException.NotResolved) {
            PrintUtils.printWarning("Your base inputs list depends on one or more unresolved values. Default values won't be calculated from them.")
            listOf()
        }

        val fsname = if (inputs.isEmpty()) {
            // Without inputs, both keys must already be present, since nothing can be derived.
            if (!partial.hasPath("app.fsname") || !partial.hasPath("app.version"))
                throw UserError("Your config must specify the fsname and version keys if you have no generic inputs.")
            partial.getString("app.fsname")
        } else {
            // Only the first expansion of the first input is used for defaults.
            val glob = inputs.first().expandToURLs(null)
            val defaults = if (glob.isNotEmpty()) {
                val url = glob.first()
                Logger.trace { "First input URL is $url" }
                // The URL could be something like "data:," which has no path component and thus we're not able to use it for the default values
                val path = when (url.scheme) {
                    "file" -> url.schemeSpecificPart.dropWhile { it == '/' }
                    "data" -> null
                    else -> url.path
                }
                if (path == null || "*" in path || "?" in path)
                    null
                else
                    Paths.get(path).fileName?.toString()?.let { extractNameAndVersionFromFileName(it) }
            } else {
                null
            }

            val fsname: String
            if (!partial.hasPath("app.fsname")) {
                rejectUnparseableFirstFile(defaults)
                // Derived fsnames are lowercased ("MyApp-1.0.jar" gives "myapp"); an explicit
                // fsname is kept as written.
                fsname = defaults!!.first.lowercase()
                put("app.fsname", fsname)
            } else {
                fsname = partial.getString("app.fsname")
            }

            if (!partial.hasPath("app.version")) {
                rejectUnparseableFirstFile(defaults)
                // The second element is null when the file name carried no version, e.g.
                // "tool.jar".
                val version = defaults!!.second ?: throw UserError("No version key is given and the version number couldn't be extracted from the path of the first input.")
                put("app.version", version)
            }
            fsname
        }

        if (!partial.hasPath("app.machines")){
            // Don't calculate the machines key if one has already been supplied.
            calculateMachinesKey()
        }
        // The vendor with dots removed, turned into a path-safe name.
        derive("app.vendor", "app.vendor-fsname") { vendor ->
            OperatingSystemPaths.pathify(vendor.filter{ it != '.'})
        }
        derive("app.vendor-fsname", "app.long-fsname") { "$it-$fsname" }
        derive("app.vendor-fsname", "app.long-fsname-dir") { "$it/$fsname" }
        derive("app.fsname", "app.long-fsname") { it }
        derive("app.fsname", "app.long-fsname-dir") { it }
        // Example: vendor "Acme" with fsname "my-app" gives "Acme My App".
        derive("app.vendor", "app.display-name") { "$it ${fsNameToDisplayName(fsname)}" }
        derive("app.fsname", "app.display-name") { fsNameToDisplayName(it) }
        // If the VCS URL is a GitHub address, then make a guess at the upload location.
        derive("app.vcs-url", "app.site.base-url") { vcsUrl ->
            val url = vcsUrl.removePrefix("https://")
            // if GitHub upload the files as part of the release assets on GitHub
            if (url.startsWith("github.com/"))
                "https://${url.removeSuffix(".git").removeSuffix("/")}/releases/latest/download"
            else
                null
        }
        derive("app.site.base-url", "app.site.copy-to") { baseUrl ->
            // A blank base URL is rejected.
            UserError.verify(!baseUrl.isBlank(), "app.site.base-url cannot be missing. If you want to disable updates, set app.updates = NONE")
            val url = UserInput.url("${baseUrl.removeSuffix("/")}/")
            if (url.host != null && url.host == "github.com" && "/releases/latest/download/" in url.path) {
                // Keep only the owner and repository parts of the path.
                "github:${url.path.drop(1).split("/").subList(0, 2).joinToString("/")}"
            } else if (url.host != null && url.host.endsWith(".s3.amazonaws.com")) {
                "s3:${url.host.removeSuffix(".s3.amazonaws.com")}${url.path}".removeSuffix("/")
            } else {
                // For any other host copy-to gets null.
                null
            }
        }
        try {
            derive("app.site.base-url", "app.site.host") { baseUrl -> UserInput.url(baseUrl).host }
        } catch (e: ConfigException.NotResolved) {
            // An unresolved value here is reported as a user error that names both keys.
            throw UserError("You must specify either the app.site.base-url or app.site.host keys to point to the site where the download repository will be hosted.")
        }
        // The reverse DNS name is a guess.
        derive("app.site.base-url", "app.rdns-name") { baseUrl ->
            val host = UserInput.url(baseUrl).host
            host.split('.').reversed().joinToString(".") + "." + fsname
        }
        // Check the scheme and host of the site URL.
        val siteUrl = UserInput.url(this.partial.getString("app.site.base-url"))
        val isHttps = siteUrl.scheme == "https"
        // Loopback only suppresses the HTTP warning below; the escape hatch values still need
        // HTTPS.
        val isLoopback = siteUrl.host in listOf("localhost", "127.0.0.1")

        calculateWindowsVersionQuad()
        // advertise update-escape hatch, can be overridden by user
        derive(
            "app.windows.manifests.msix.reinstall-if-required",
            "app.windows.manifests.msix.use-update-escape-hatch"
        ) {
            // toBoolean() is true only for "true" in any case; any other text counts as false.
            val reinstallIfRequired = it.toBoolean()
            // This warns whenever the site is plain HTTP off loopback, even when
            // reinstall-if-required is false.
            if (!isHttps && !isLoopback)
                PrintUtils.warnOnce(MimeTypedString.markdown("Your app.site.base-url uses HTTP, you won't be able to use the update escape hatch. For further info see https://conveyor.hydraulic.dev/redir/escape-hatch"))
            if (!reinstallIfRequired || !isHttps)
                null
            else it
        }
        // advertise how to download the update-href exe
        derive(
            "app.windows.manifests.msix.reinstall-if-required",
            "app.windows.manifests.msix.update-escape-hatch.exe"
        ) {
            val escapeHatch = it.toBoolean()
            if (escapeHatch && isHttps) "ms-appx:///updatecheck.exe?CONVEYOR_INTERNAL_UPDATE_MODE=3"
            else null
        }
        // Condition under which the escape hatch runs.
        derive(
            "app.windows.manifests.msix.reinstall-if-required",
            "app.windows.manifests.msix.update-escape-hatch.run-if"
        ) {
            // Compatibility levels below 11 keep the older trigger.
            val useEscapeHatch = it.toBoolean()
            if (!useEscapeHatch || !isHttps)
                null
            else if (compatibilityLevel < 11)
                "package-family-changed"
            else
                "reinstall-required"
        }
        // Default to a self-signed certificate named after the app.
        derive("app.display-name", "app.mac.certificate" ) {
            "self signed by " + it.convertToX500CN()
        }
        // Default to the X.500 form of the display name.
        derive("app.display-name", "app.windows.store.publisher") { it.convertToX500CN().toString() }
    }
}
