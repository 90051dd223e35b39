package hydraulic.conveyor.tasks.electron

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable

import java.nio.file.Path

import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.readText

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@MachineScope
class ElectronTask(build: ConveyorBuildContext, private val machine: Machine, appConfig: AppConfig, private val baseConfiguredInputs: BaseConfiguredInputsTask) : ConveyorLayoutTreeTask(build, 10) {
    val config = appConfig.electron
    private val appDisplayName = appConfig.displayName
    private val fsname = appConfig.fsname
    private val stdlibWasImported = appConfig.outerConfig.hasPath("internal.electron-stdlib-imported")
    private val isElectronApp = config.version != null

    fun getElectronVersion(): String {
        check(isElectronApp)
        return config.version!!
    }

    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        val disabled = BuildTask.DisabledByConfiguration("app.electron.version")
        return if (config.version == null) disabled else null
    }

    private fun getElectronOS(): String {
        return when (machine.os) {
            OperatingSystems.macOS -> config.macDistribution
            OperatingSystems.Windows -> "win32"
            OperatingSystems.Linux -> "linux"
            else -> unreachable("Unsupported Electron operating system ${machine.os}")
        }
    }

    private fun getElectronCPU(): String {
        return when (machine.cpu) {
            CPUArchitectures.AMD64 -> "x64"
            CPUArchitectures.AARCH64 -> "arm64"
            else -> unreachable("Unsupported Electron CPU architecture ${machine.cpu}")
        }
    }

    private fun getRemap(): List<String> {
        return when (machine.os) {
            OperatingSystems.macOS -> listOf(
                "-Electron.app/Contents/Frameworks/Squirrel.framework/**",
                "Electron.app/Contents/** -> Contents",
                "-**"
            )
            OperatingSystems.Windows -> listOf("-resources/default_app.asar", "electron.exe -> $appDisplayName.exe")
            OperatingSystems.Linux -> listOf("-resources/default_app.asar", "electron -> $fsname")
            else -> throw UserError("Unsupported operating system for Electron apps:" + machine.os.displayName)
        }
    }

    override fun calculateImports() {
        if (!isElectronApp) return

        UserError.verify(stdlibWasImported, "Electron not configured correctly. You must have 'include required(\"/stdlib/electron/electron.conf\")' in your config at the top level to use Electron.")
        UserError.verify(
            versionRegex matches getElectronVersion(),
            "You must set a specific Electron version (currently set to \"${getElectronVersion()}\") for use with Conveyor; " +
                    "semver version ranges aren't supported. " +
                    "The simplest way to do this is to include your `package-lock.json` file in the config. See https://docs.example/redir/electron-version for details."
        )
        importURL(
            config.downloadBaseURL.resolve("v${getElectronVersion()}/electron-v${getElectronVersion()}-${getElectronOS()}-${getElectronCPU()}.zip"),
            remap = getRemap()
        )
    }

    private fun readPackageJson(dir: Path): JsonElement {
        val file = dir / "package.json"
        UserError.verify(file.exists(), "Electron requires file 'package.json' to be included at the root of your inputs.")
        val text = file.readText()
        try {
            return Json.parseToJsonElement(text)
        } catch (e: Exception) {
            throw UserError("Failed to parse 'package.json'", e)
        }
    }

    private fun validateApp(dir: Path) {
        val entryPointNameElement = readPackageJson(dir).jsonObject["main"]
        val entryPointName = entryPointNameElement?.jsonPrimitive?.content ?: throw UserError("Could not find \"main\" entry in 'package.json'")
        UserError.verify(
            (dir / entryPointName).exists(),
            "Could not find file '${entryPointName}', which is defined as the \"main\" entry point in 'package.json'. Did you forget to include it into your inputs?"
        )
    }

    override fun build(shell: Shell) {
        val inputAsarFile: Path = (baseConfiguredInputs.result!! / "app.asar")
        if (inputAsarFile.exists()) {
            validateAsarFile(shell, inputAsarFile)
        } else {
            validateApp(baseConfiguredInputs.result!!)
        }

        super.build(shell)
    }

    // Unpacks the archive into a temporary directory and checks it like an unpacked app.
    private fun validateAsarFile(shell: Shell, appAsar: Path) {
        try {
            val outFile: Path = shell.mktmp()
            shell.cd(outFile) {
                val extractPath = shell.path("contents")
                NPXRunner.with(buildContext.cache, arrayOf("@electron/asar")) {
                    shell(npx(shell, "@electron/asar e '${appAsar.toAbsolutePath()}' '${extractPath.toAbsolutePath()}'"))
                }

                validateApp(extractPath)
            }
        } catch (e: SubprocessFailed) {
            PrintUtils.warnOnce("Unable to validate contents of 'app.asar': " + e.localizedMessage)
        }
    }

    companion object {
        private val versionRegex = Regex("""\d+\.\d+\.\d+""")
    }
}
