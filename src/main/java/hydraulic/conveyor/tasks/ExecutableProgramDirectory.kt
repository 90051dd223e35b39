/*
 * Pairs a program's root directory with its entry points.
 */
package hydraulic.conveyor.tasks

import hydraulic.factory.tasks.Gettable
import java.nio.file.Path

data class ExecutableProgramDirectory<T: ExecutableProgramDirectory.EntryPoint> (
    val root: Path,
    val entryPoints: List<T>,
) : Gettable{
    /**
     * Reports the root, not any entry point, as the path to get.
     */
    override fun getPathToGet() = root

    interface EntryPoint {
        val entryPointPath: Path
    }
}
