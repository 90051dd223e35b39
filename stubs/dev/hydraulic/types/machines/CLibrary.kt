// Stand-in for the maker's machine types: the C library a Linux machine's programs are linked against.
package dev.hydraulic.types.machines

/** A C library. There is one instance of each, in [CLibraries]; [identifier] is its name in machine strings. */
class CLibrary internal constructor(val identifier: String) {
    /** The constant's name, e.g. GLIBC. */
    override fun toString() = identifier.uppercase()
}

object CLibraries {
    @JvmField val GLIBC = CLibrary("glibc")
    @JvmField val MUSLC = CLibrary("muslc")

    internal val all = listOf(GLIBC, MUSLC)
}
