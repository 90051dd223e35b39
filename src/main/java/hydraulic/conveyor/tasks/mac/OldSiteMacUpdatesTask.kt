/*
 * Builds on AbstractSparkleAppCastTask, handing it the old-site metadata task, the optional
 * unnotarized and notarized zip tasks, the move-from settings and the current site. Its only
 * addition is an availability check that switches the task off when the move-from stanza is
 * missing.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency

/**
 * This task generates Sparkle update files for the old site configured in the app.site.move-from stanza,
 * pointing at the download URL of the current site.
 */
@MacMachineScope
class OldSiteMacUpdatesTask constructor(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    keys: MacKeys,
    machine: Machine,
    metadataTask: DownloadMetadataTask,
    @field:OptionalDependency private var oldMetadataTask: DownloadOldSiteMetadataTask?,
    @field:OptionalDependency private var unnotarized: UnnotarizedMacZipTask?,
    @field:OptionalDependency private var notarized: NotarizedMacZipTask?,
) : AbstractSparkleAppCastTask(
    build,
    appConfig,
    keys,
    machine,
    metadataTask,
    oldMetadataTask,
    unnotarized,
    notarized,
    appConfig.site.moveFrom,
    appConfig.site
) {
    /**
     * Read from the config once at construction. Null means app.site.move-from was not set.
     */
    private val moveFrom: SiteConfig.MoveFrom? = appConfig.site.moveFrom

    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        // Any reason the parent gives for being unavailable takes precedence and is returned
        // unchanged.
        var ret = super.getTaskUnavailability()
        if (ret == null) {
            // Checked only after the parent has found nothing wrong.
            if (moveFrom == null)
                // For example, a parent result of null with moveFrom null gives this disabled
                // result, naming the config key.
                ret = BuildTask.DisabledByConfiguration(
                    "app.site.move-from",
                    "Not generating artifacts for the old site because app.site.move-from wasn't specified"
                )
        }
        // Null leaves the task available.
        return ret
    }
}
