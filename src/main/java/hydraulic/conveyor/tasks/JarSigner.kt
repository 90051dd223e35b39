/*
 * Contract for a summarizable component that signs a JAR file's contents while reporting to a
 * progress tracker.
 */
package hydraulic.conveyor.tasks

import dev.progress4j.api.ProgressReport
import hydraulic.factory.builds.Summarizable
import java.nio.file.Path

interface JarSigner: Summarizable {
    /**
     * Implement the actual signing.
     */
    fun signJarContents(jarFile: Path, progress: ProgressReport.Tracker)
}
