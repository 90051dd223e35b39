/*
 * Declares a read-only view of JVM app configuration: launchers, options, system properties, jlink
 * and module settings, and per-OS Mac and Windows settings.
 */
package hydraulic.conveyor.config.views

import dev.hydraulic.types.machines.Machine

interface IJVMConfig {
    val gui: Launcher
    /**
     * Nullable, unlike gui, so a configuration can have no command-line launchers at all.
     */
    val cli: List<Launcher>?

    fun getOptions(forMachine: Machine): Set<String>
    val systemProperties: Map<String, String>
    val constantAppArguments: List<String>

    val jlinkFlags: List<String>
    val modules: Set<String>
    val fileEncoding: String?
    val mac: Mac
    val windows: Windows
    val stripDebugInfo: Boolean
    val unwantedJDKFiles: List<String>
    val extractNativeLibraries: Boolean

    interface Launcher {
        val mainClass: String?
        val exeName: String?
        val classPath: List<String>
        val console: Boolean?
        fun getOptions(forMachine: Machine): Set<String>
    }

    interface Mac {
        val plist: String
    }

    interface Windows {
        val overrideAPPDATAEnv: Boolean
    }
}
