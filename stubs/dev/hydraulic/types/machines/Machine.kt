// Stand-in for the maker's machine types: a machine (operating system, CPU and, on Linux, C library) that apps are packaged for.
package dev.hydraulic.types.machines

import java.nio.file.Files
import java.nio.file.Path

/**
 * An operating system on a CPU architecture. The string form, [identifier], is `os.cpu` ("windows.amd64", "mac.aarch64"),
 * or `linux.cpu.clibrary` ("linux.amd64.glibc") for a [LinuxMachine]. Machines are equal when their identifiers are, and
 * sort by identifier.
 */
open class Machine internal constructor(val os: OperatingSystem, val cpu: CPUArchitecture, val identifier: String) : Comparable<Machine> {
    internal constructor(os: OperatingSystem, cpu: CPUArchitecture) : this(os, cpu, "${os.identifier}.${cpu.identifier}")

    override fun equals(other: Any?) = other is Machine && other.identifier == identifier
    override fun hashCode() = identifier.hashCode()
    override fun compareTo(other: Machine) = identifier.compareTo(other.identifier)
    override fun toString() = identifier

    companion object {
        @JvmField val WINDOWS_AMD64 = of(OperatingSystems.Windows, CPUArchitectures.AMD64)
        @JvmField val WINDOWS_AARCH64 = of(OperatingSystems.Windows, CPUArchitectures.AARCH64)
        @JvmField val MACOS_AMD64 = of(OperatingSystems.macOS, CPUArchitectures.AMD64)
        @JvmField val MACOS_AARCH64 = of(OperatingSystems.macOS, CPUArchitectures.AARCH64)
        @JvmField val LINUX_AMD64 = of(OperatingSystems.Linux, CPUArchitectures.AMD64)
        @JvmField val LINUX_AARCH64 = of(OperatingSystems.Linux, CPUArchitectures.AARCH64)

        /** The machine for [os] and [cpu]; a Linux machine gets the GNU C library. */
        @JvmStatic
        fun of(os: OperatingSystem, cpu: CPUArchitecture): Machine =
            if (os == OperatingSystems.Linux) LinuxMachine(cpu, CLibraries.GLIBC) else Machine(os, cpu)

        /**
         * Reads a machine's string form, ignoring case. The CPU may be any name [CPUArchitecture.from] knows, the
         * operating system its identifier or display name; a Linux machine without a C library gets glibc.
         */
        @JvmStatic
        fun parse(str: String): Machine {
            fun bad(why: String): Nothing = throw IllegalArgumentException(
                "'$str' is not a machine ($why). Machines are written os.cpu or linux.cpu.clibrary, " +
                    "e.g. windows.amd64, mac.aarch64, linux.amd64.glibc, linux.aarch64.muslc.")
            val parts = str.trim().lowercase().split('.')
            val os = OperatingSystems.all.firstOrNull { parts[0] == it.identifier || parts[0] == it.displayName.lowercase() }
                ?: bad("unknown operating system '${parts[0]}'")
            if (parts.size < 2) bad("no CPU architecture")
            val cpu = CPUArchitecture.from(parts[1]) ?: bad("unknown CPU architecture '${parts[1]}'")
            return when {
                os != OperatingSystems.Linux -> if (parts.size == 2) Machine(os, cpu) else bad("too many parts")
                parts.size == 2 -> LinuxMachine(cpu, CLibraries.GLIBC)
                parts.size == 3 -> LinuxMachine(cpu, CLibraries.all.firstOrNull { it.identifier == parts[2] } ?: bad("unknown C library '${parts[2]}'"))
                else -> bad("too many parts")
            }
        }

        /** The machine this program runs on. */
        @JvmStatic
        fun current(): Machine = host

        private val host: Machine by lazy {
            val osName = System.getProperty("os.name")
            val os = when {
                osName.startsWith("Windows", ignoreCase = true) -> OperatingSystems.Windows
                osName.startsWith("Mac", ignoreCase = true) || osName.startsWith("Darwin", ignoreCase = true) -> OperatingSystems.macOS
                osName.startsWith("Linux", ignoreCase = true) -> OperatingSystems.Linux
                else -> throw UnsupportedOperationException("Unsupported operating system: $osName")
            }
            val cpu = CPUArchitecture.from(System.getProperty("os.arch")) ?: CPUArchitectures.UNKNOWN
            if (os == OperatingSystems.Linux) LinuxMachine(cpu, if (runsOnMusl()) CLibraries.MUSLC else CLibraries.GLIBC) else Machine(os, cpu)
        }

        /** Whether this process was loaded by musl's dynamic linker (as on Alpine), rather than glibc's. */
        private fun runsOnMusl(): Boolean = runCatching {
            Files.readAllLines(Path.of("/proc/self/maps")).any { "ld-musl-" in it || "libc.musl-" in it }
        }.getOrDefault(false)
    }
}

/** A Linux machine, which also has a C library that its programs are linked against. */
class LinuxMachine internal constructor(cpu: CPUArchitecture, val cLibrary: CLibrary)
    : Machine(OperatingSystems.Linux, cpu, "${OperatingSystems.Linux.identifier}.${cpu.identifier}.${cLibrary.identifier}") {
    companion object {
        @JvmStatic
        fun of(cpu: CPUArchitecture, cLibrary: CLibrary) = LinuxMachine(cpu, cLibrary)
    }
}
