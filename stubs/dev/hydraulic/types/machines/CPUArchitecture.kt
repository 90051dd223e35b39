// Stand-in for the maker's machine types: a CPU architecture, the known ones, and parsing of the names tools give them.
package dev.hydraulic.types.machines

/** A CPU architecture. There is one instance of each, in [CPUArchitectures]; [identifier] is its name in machine strings. */
class CPUArchitecture internal constructor(val identifier: String, val displayName: String, private val aliases: Set<String>) {
    /** The constant's name, e.g. AMD64. */
    override fun toString() = identifier.uppercase()

    companion object {
        /** The architecture a name means (as Java's os.arch, uname, Mach-O tools, Debian or Microsoft write it), or null. */
        @JvmStatic
        fun from(name: String): CPUArchitecture? {
            val n = name.trim().lowercase()
            return CPUArchitectures.all.firstOrNull { n == it.identifier || n in it.aliases }
        }
    }
}

object CPUArchitectures {
    @JvmField val AMD64 = CPUArchitecture("amd64", "Intel/AMD 64-bit", setOf("x86_64", "x86-64", "x64", "em64t"))
    @JvmField val AARCH64 = CPUArchitecture("aarch64", "ARM 64-bit", setOf("arm64", "armv8", "arm64-v8a"))
    @JvmField val X86 = CPUArchitecture("x86", "Intel 32-bit", setOf("i386", "i486", "i586", "i686", "ia32", "x86_32"))
    @JvmField val ARM7 = CPUArchitecture("arm7", "ARM 32-bit (ARMv7)", setOf("arm", "armv7", "armv7l", "armv7a", "armhf", "arm32"))
    @JvmField val UNKNOWN = CPUArchitecture("unknown", "Unknown", emptySet())

    internal val all = listOf(AMD64, AARCH64, X86, ARM7, UNKNOWN)
}
