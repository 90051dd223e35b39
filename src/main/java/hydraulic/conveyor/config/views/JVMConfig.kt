package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigUtil
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine

import hydraulic.config.ConfigReaders
import hydraulic.config.opt
import hydraulic.config.optAndConvert
import hydraulic.config.optAndConvertOr
import hydraulic.config.optOr
import hydraulic.config.read
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.factory.config.InputDefinition

import java.nio.file.Path
import kotlin.io.path.nameWithoutExtension

/** The `app.jvm` section. */
class JVMConfig(val obj: Config): IJVMConfig {
    override val modules: Set<String> by req(obj)
    override val stripDebugInfo: Boolean by req(obj)
    override val extractNativeLibraries: Boolean by req(obj)
    override val jlinkFlags: List<String> by optOr(obj, emptyList())
    override val constantAppArguments: List<String> by optOr(obj, emptyList())
    override val unwantedJDKFiles: List<String> by optOr(obj, emptyList())
    override val fileEncoding: String? by opt(obj)
    /** Flattened to dotted names: `jna.nosys = false` is the property `jna.nosys`. */
    override val systemProperties: Map<String, String> by optAndConvertOr(obj, emptyMap()) { c: Config ->
        c.entrySet().associate { (path, value) -> ConfigUtil.splitPath(path).joinToString(".") to value.unwrapped().toString() }.toSortedMap()
    }
    override val mac: MacOptions by reqAndConvert(obj) { c: Config -> MacOptions(c) }
    override val windows: WindowsOptions by reqAndConvert(obj) { c: Config -> WindowsOptions(c) }
    val additionalCACerts: List<CACertificate> by optAndConvertOr(obj, emptyList()) { list: List<ConfigValue> ->
        list.map { CACertificate.fromConfigValue(it) }
    }

    /** The class path of launchers that don't set their own. */
    private val classPath: List<String> by req(obj)

    /** A main class name, or an object; absent or null gives a launcher without a main class. */
    override val gui: Launcher by optAndConvertOr(obj, Launcher(ConfigFactory.empty())) { v: ConfigValue -> launcherFrom(v, null) }
    /** Launcher names (the executables' names) to main class names or objects. */
    override val cli: List<Launcher>? by optAndConvert(obj) { o: ConfigObject -> o.keys.sorted().map { launcherFrom(o.getValue(it), it) } }

    inner class Launcher(private val obj: Config, private val name: String? = null): IJVMConfig.Launcher {
        override val mainClass: String? by opt(obj)
        private val _exeName: String? by opt(obj)
        override val exeName: String? get() = _exeName ?: name
        private val _classPath: List<String>? by opt(obj)
        /** Globs relative to the app's inputs. */
        override val classPath: List<String> get() = _classPath ?: this@JVMConfig.classPath
        override val console: Boolean? by opt(obj)

        override fun getOptions(forMachine: Machine): Set<String> = optionsFor(obj, forMachine)
    }

    class MacOptions(obj: Config): IJVMConfig.Mac {
        /** The Info.plist XML of the runtime's bundle. */
        override val plist: String by req(obj)
    }

    class WindowsOptions(obj: Config): IJVMConfig.Windows {
        override val overrideAPPDATAEnv: Boolean by req(obj)
    }

    /** A certificate to add to the runtime's trusted CAs: a path, or an object with `certificate` and `alias`. */
    class CACertificate(val certificate: Path, val alias: String) {
        override fun toString() = "$alias: $certificate"

        companion object {
            fun fromConfigValue(value: ConfigValue): CACertificate = when (value.valueType()) {
                ConfigValueType.STRING -> {
                    val file = Path.of(value.unwrapped() as String)
                    val path = value.origin().filename()?.let { Path.of(it).parent?.resolve(file) } ?: file
                    CACertificate(path, path.nameWithoutExtension)
                }
                ConfigValueType.OBJECT -> {
                    val c = (value as ConfigObject).toConfig()
                    val path = ConfigReaders.getFilePathFromKey(c, "certificate")
                    CACertificate(path, c.read<String>("alias") ?: path.nameWithoutExtension)
                }
                else -> throw ConfigException.BadValue(value.origin(), "app.jvm.additional-ca-certs", "Each entry must be a path or an object.")
            }
        }
    }

    /** The JVM inputs for [machine]: `inputs`, then those of its OS, CPU and C library sections. */
    fun inputsFor(machine: Machine): List<InputDefinition>? = obj.inputsFor(machine, obj.origin())

    /** `options`, then those of the machine's OS, CPU and C library sections, e.g. `mac.options` and `mac.aarch64.options`. */
    override fun getOptions(forMachine: Machine): Set<String> = optionsFor(obj, forMachine)

    private fun launcherFrom(value: ConfigValue, name: String?): Launcher = when (value.valueType()) {
        ConfigValueType.STRING -> Launcher(ConfigFactory.empty().withValue("main-class", value), name)
        ConfigValueType.OBJECT -> Launcher((value as ConfigObject).toConfig(), name)
        else -> throw ConfigException.BadValue(value.origin(), "app.jvm", "A launcher must be a main class name or an object.")
    }

    private fun optionsFor(section: Config, machine: Machine): Set<String> {
        val os = machine.os.identifier
        val cpu = machine.cpu.identifier
        val paths = mutableListOf("options", "$os.options", "$os.$cpu.options")
        if (machine is LinuxMachine) paths += "$os.$cpu.${machine.cLibrary.identifier}.options"
        return paths.flatMapTo(LinkedHashSet()) { section.read<List<String>>(it) ?: emptyList() }
    }
}
