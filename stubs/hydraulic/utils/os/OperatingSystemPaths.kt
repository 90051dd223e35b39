// Stand-in for the maker's utilities: where an application keeps its files on the current operating system.
package hydraulic.utils.os

import java.nio.file.Path

class OperatingSystemPaths(
    val localCache: Path,
    val persistent: Path,
    val configuration: Path,
    val logging: Path,
) {
    companion object {
        /** Turns a name into one that is safe as a file or directory name everywhere: lower case, words joined by dashes. */
        @JvmStatic
        fun pathify(name: String): String = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

        @JvmStatic
        fun current(vendor: String, appName: String): OperatingSystemPaths {
            val home = Path.of(System.getProperty("user.home"))
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.startsWith("windows") -> {
                    val local = System.getenv("LOCALAPPDATA")?.let { Path.of(it) } ?: home.resolve("AppData/Local")
                    val roaming = System.getenv("APPDATA")?.let { Path.of(it) } ?: home.resolve("AppData/Roaming")
                    val localApp = local.resolve(vendor).resolve(appName)
                    OperatingSystemPaths(localApp.resolve("Cache"), localApp.resolve("Data"), roaming.resolve(vendor).resolve(appName), localApp.resolve("Logs"))
                }
                os.startsWith("mac") -> {
                    val library = home.resolve("Library")
                    val id = "$vendor $appName"
                    OperatingSystemPaths(library.resolve("Caches/$id"), library.resolve("Application Support/$id"),
                        library.resolve("Preferences/$id"), library.resolve("Logs/$id"))
                }
                else -> {
                    // The XDG base directories.
                    fun xdg(variable: String, default: String) = (System.getenv(variable)?.let { Path.of(it) } ?: home.resolve(default))
                    val dirName = appName.lowercase()
                    OperatingSystemPaths(
                        xdg("XDG_CACHE_HOME", ".cache").resolve(dirName),
                        xdg("XDG_DATA_HOME", ".local/share").resolve(dirName),
                        xdg("XDG_CONFIG_HOME", ".config").resolve(dirName),
                        xdg("XDG_STATE_HOME", ".local/state").resolve(dirName).resolve("logs"),
                    )
                }
            }
        }
    }
}
