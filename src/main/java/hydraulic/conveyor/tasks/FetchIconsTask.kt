/*
 * Builds a layout tree from the icon inputs defined under the section's icons key, importing
 * nothing when none are given.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig

/** Determines icon source material from the config section's icon definition. */
internal class FetchIconsTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    configSection: String
) : ConveyorLayoutTreeTask(build, 2) {
    /**
     * For configSection "app" this reads the key "app.icons".
     */
    val iconDefinition = IconDefinition.fromConfig("$configSection.icons", appConfig)

    override fun calculateImports() {
        // An icon definition without inputs imports nothing, and that must not fail the task.
        zeroImportsAreAnError = false

        iconDefinition.inputs?.let { importFromInputDefinitions(it) }
    }

    /**
     * Appending the definition means a changed icon definition yields a different cache key.
     */
    override fun getCacheKey(): String = super.getCacheKey() + "\n" + iconDefinition

    override fun summarize(): String = super.summarize() + "\n$iconDefinition"
}
