/*
 * Build tasks implementing this contribute a Config fragment to the metadata properties file.
 */
package hydraulic.conveyor.tasks

import com.typesafe.config.Config
import hydraulic.factory.tasks.BuildTask

interface MetadataPropertiesFileContributor: BuildTask {
    val metadataPropertiesContribution: Config
}
