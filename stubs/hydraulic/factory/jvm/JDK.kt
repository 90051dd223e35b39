// Stand-in for the maker's build framework: a JDK found on disk, described by its `release` file.
package hydraulic.factory.jvm

import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.factory.tasks.Gettable
import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.toList

/**
 * A JDK whose home is [path]; on macOS [bundleRoot] is the directory that holds `Contents/Home`. [modulesForLinking]
 * are the modules with a file in `jmods` (none for a runtime made by jlink).
 */
class JDK private constructor(
    val path: Path,
    val bundleRoot: Path?,
    val javaVersion: Runtime.Version,
    val machine: Machine,
    val modulesForLinking: List<String>,
) : Gettable {
    override fun getPathToGet(): Path = bundleRoot ?: path

    override fun toString() = "Java $javaVersion for $machine at $path"

    companion object {
        private fun homeIn(dir: Path): Path? = when {
            Files.isRegularFile(dir.resolve("release")) -> dir
            Files.isRegularFile(dir.resolve("Contents/Home/release")) -> dir.resolve("Contents/Home")
            else -> null
        }

        /** Finds the JDK at [root] or in a directory up to two levels below it; throws if there is none. */
        @JvmStatic
        fun detect(root: Path): JDK {
            val home = homeIn(root) ?: Files.walk(root, 2).use { s -> s.filter { it != root && Files.isDirectory(it) }.sorted().toList() }
                .firstNotNullOfOrNull { homeIn(it) }
                ?: throw IllegalArgumentException("No JDK found in $root: there is no 'release' file.")
            val release = Files.readAllLines(home.resolve("release"))
                .filter { '=' in it }
                .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim().removeSurrounding("\"") }
            val versionText = release["JAVA_VERSION"] ?: throw IllegalArgumentException("The release file of the JDK at $home has no JAVA_VERSION.")
            val version = Runtime.Version.parse(if (versionText.startsWith("1.")) versionText.removePrefix("1.").replace('_', '.') else versionText)
            val cpu = release["OS_ARCH"]?.let { CPUArchitecture.from(it) } ?: CPUArchitectures.UNKNOWN
            val machine = when (release["OS_NAME"]?.lowercase()) {
                "linux" -> LinuxMachine.of(cpu, if (release["LIBC"]?.lowercase()?.startsWith("musl") == true) CLibraries.MUSLC else CLibraries.GLIBC)
                "darwin", "macos", "mac os x" -> Machine.of(OperatingSystems.macOS, cpu)
                "windows" -> Machine.of(OperatingSystems.Windows, cpu)
                else -> throw IllegalArgumentException("The release file of the JDK at $home has an unknown OS_NAME: ${release["OS_NAME"]}")
            }
            val jmods = home.resolve("jmods")
            val modules = if (!Files.isDirectory(jmods)) listOf() else Files.list(jmods).use { s ->
                s.map { it.fileName.toString() }.filter { it.endsWith(".jmod") }.map { it.removeSuffix(".jmod") }.sorted().toList()
            }
            return JDK(home, if (home != root && home.endsWith("Contents/Home")) home.parent.parent else null, version, machine, modules)
        }
    }
}
