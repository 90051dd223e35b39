package hydraulic.conveyor.config.models

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.IJVMConfig

import java.nio.file.Path

/**
 * The JVM config of an app as its launchers get it: each launcher's options are the system properties (as `-D` flags),
 * the app's options, the launcher's own options and then [extraOptions], which the build worked out.
 * [staging] is the directory holding the app's inputs, which class path globs are relative to.
 */
class JVMConfigWrapper(
    val staging: Path,
    private val javaVersion: Runtime.Version,
    private val extraOptions: List<String>,
    private val jvm: IJVMConfig,
) : IJVMConfig by jvm {
    override val gui: IJVMConfig.Launcher = Launcher(jvm.gui)
    override val cli: List<IJVMConfig.Launcher> = jvm.cli.orEmpty().map { Launcher(it) }

    private inner class Launcher(private val launcher: IJVMConfig.Launcher) : IJVMConfig.Launcher by launcher {
        override fun getOptions(forMachine: Machine): Set<String> = LinkedHashSet<String>().apply {
            jvm.systemProperties.forEach { (name, value) -> add("-D$name=$value") }
            addAll(jvm.getOptions(forMachine))
            addAll(launcher.getOptions(forMachine))
            addAll(extraOptions)
        }
    }

    /** A description of everything in this config that affects the launchers built for [machine]. */
    fun asString(machine: Machine): String {
        val launchers = (listOf(gui) + cli).joinToString("\n\n") { launcher ->
            """
            Main class: ${launcher.mainClass}
            Executable name: ${launcher.exeName}
            Console: ${launcher.console}
            Class path: ${launcher.classPath.joinToString(" ")}
            Options: ${launcher.getOptions(machine).joinToString(" ")}
            """.trimIndent()
        }
        return "Java version: $javaVersion\nConstant app arguments: ${constantAppArguments.joinToString(" ")}\n" +
                "File encoding: $fileEncoding\n\n## Launchers (GUI first)\n\n$launchers"
    }
}
