// Stand-in for the maker's machine types: an operating system that apps are packaged for, and the three there are.
package dev.hydraulic.types.machines

/** An operating system. There is one instance of each, in [OperatingSystems]; [identifier] is its name in machine strings. */
class OperatingSystem internal constructor(val identifier: String, val displayName: String, val vendor: String) {
    override fun toString() = displayName
}

object OperatingSystems {
    @JvmField val Windows = OperatingSystem("windows", "Windows", "Microsoft")
    @JvmField val macOS = OperatingSystem("mac", "macOS", "Apple")
    @JvmField val Linux = OperatingSystem("linux", "Linux", "Linux")

    internal val all = listOf(Windows, macOS, Linux)
}
