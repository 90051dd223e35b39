package hydraulic.conveyor.config.views

import dev.hydraulic.types.machines.Machine

interface IJVMConfig {
    val gui: Launcher
    val cli: List<Launcher>?

    fun getOptions(forMachine: Machine): Set<String>
    fun getSystemProperties(): Map<String, String>
    fun getConstantAppArguments(): List<String>

    fun getJlinkFlags(): List<String>
    fun getModules(): Set<String>
    fun getFileEncoding(): String?
    fun getMac(): Mac
    fun getWindows(): Windows
    fun getStripDebugInfo(): Boolean
    fun getUnwantedJDKFiles(): List<String>
    fun getExtractNativeLibraries(): Boolean

    interface Launcher {
        fun getMainClass(): String?
        fun getExeName(): String?
        fun getClassPath(): List<String>
        fun getConsole(): Boolean?
        fun getOptions(forMachine: Machine): Set<String>
    }

    interface Mac {
        fun getPlist(): String
    }

    interface Windows {
        fun getOverrideAPPDATAEnv(): Boolean
    }
}
