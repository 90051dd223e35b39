/*
 * Pairs explicit module JAR paths with names and maps each path to strings.
 */
package hydraulic.conveyor.jvm

import java.nio.file.Path

data class JARClassification(
    val explicitModulePathsAndNames: List<Pair<Path,String>>,
    val dependencies: Map<Path, Set<String>>
) {
    companion object
}
