// Stand-in for the maker's utilities: facts about the operating system this program is running on.
package hydraulic.utils.os

object CurrentOperatingSystem {
    @JvmStatic
    fun isRunningOnWindows(): Boolean = System.getProperty("os.name").startsWith("Windows", ignoreCase = true)
}
