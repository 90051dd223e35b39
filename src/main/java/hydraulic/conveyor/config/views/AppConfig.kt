package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.config.ConfigReaders
import hydraulic.config.opt
import hydraulic.config.optOr
import hydraulic.config.req
import hydraulic.config.reqAndConvert
import hydraulic.cryptography.RootEntropy
import hydraulic.factory.config.InputDefinition
import hydraulic.utils.error.UserError

/** Theme names that the download site and the Windows installer accept. */
val SUPPORTED_THEMES = setOf("light", "dark")

/**
 * The assembled config of the app being packaged. [config] is the `app` object and [outerConfig] the whole config.
 * The root key and the passphrase come from the command line or the user, so they are only asked for when used.
 */
class AppConfig(
    val outerConfig: Config,
    loadRootEntropy: (setting: String, passphrase: String?) -> RootEntropy,
    passphraseSupplier: () -> String?,
) {
    val config: Config = outerConfig.getConfig("app")

    enum class CompressionLevel { NONE, LOW, MEDIUM, HIGH }

    enum class UpdatesMode { BACKGROUND, AGGRESSIVE, MANUAL, NONE }

    val compatibilityLevel: Int = outerConfig.getInt("conveyor.compatibility-level")

    val fsname: String by req(config)
    val longFsname: String by req(config)
    val longFsnameDir: String by req(config)
    val displayName: String by req(config)
    val rdnsName: String by req(config)
    val version: String by req(config)
    val vendor: String? by opt(config)
    val revision: Int by req(config)
    val urlSchemes: List<String> by req(config)
    val updates: UpdatesMode by req(config)
    val compressionLevel: CompressionLevel by req(config)

    val machines: Set<Machine> by reqAndConvert(config) { names: List<String> -> names.map { Machine.parse(it) }.toSet() }

    init {
        if (machines.isEmpty())
            throw NoSupportedMachinesException("Your config doesn't target any machine. Add inputs for an operating system, or set app.machines.")
    }

    val targetingMac: Boolean get() = machines.any { it.os == OperatingSystems.macOS }
    val targetingWindows: Boolean get() = machines.any { it.os == OperatingSystems.Windows }
    val targetingLinux: Boolean get() = machines.any { it.os == OperatingSystems.Linux }

    val site: SiteConfig by lazy { SiteConfig(config.getConfig("site")) }
    val windows: WindowsConfig? by lazy { if (targetingWindows) WindowsConfig(config.getConfig("windows")) else null }
    val mac: MacConfig? by lazy { if (targetingMac) MacConfig(config.getConfig("mac")) else null }
    val linux: LinuxConfig? by lazy { if (targetingLinux) LinuxConfig(config.getConfig("linux")) else null }
    val jvm: JVMConfig by lazy { JVMConfig(config.getConfig("jvm")) }
    val electron: ElectronConfig by lazy { ElectronConfig(config.getConfig("electron")) }
    val deploy: DeployConfig by lazy { DeployConfig(config.getConfig("deploy")) }
    val http: HTTPServerConfig? by lazy { if (config.hasPath("http")) HTTPServerConfig(config.getConfig("http")) else null }

    /** Whether Mac code is signed with zsign instead of rcodesign. */
    val useZSign: Boolean by optOr(config, false)

    /** Asked for before any key is derived. */
    val passphrase: String? by lazy(passphraseSupplier)
    val signingKey: RootEntropy by lazy {
        val setting = ConfigReaders.read<String>(config, "signing-key", String::class.java)
            ?: throw UserError("There is no root key to sign with (app.signing-key). Run `conveyor keys generate` to make one.")
        loadRootEntropy(setting, passphrase)
    }

    override fun toString() = "AppConfig($fsname $version)"
}

/**
 * The inputs this config section gives for [machine]: its `inputs`, then those of the machine's OS, CPU and C
 * library, e.g. `linux.inputs`, `linux.amd64.inputs` and `linux.amd64.glibc.inputs`.
 */
fun Config.inputsFor(machine: Machine, origin: ConfigOrigin): List<InputDefinition>? {
    val sections = mutableListOf(machine.os.identifier, "${machine.os.identifier}.${machine.cpu.identifier}")
    if (machine is LinuxMachine) sections += "${machine.os.identifier}.${machine.cpu.identifier}.${machine.cLibrary.identifier}"
    val paths = listOf("inputs") + sections.map { "$it.inputs" }
    return paths.filter { hasPath(it) }.flatMap { InputDefinition.fromConfig(it, this) }
}
