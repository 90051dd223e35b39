/*
 * Builds apt repository metadata for the site named in app.site.move-from, disabling itself when
 * that setting is absent and taking the Debian layout from the remote site check of the old site.
 */
package hydraulic.conveyor.tasks.linux

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxOsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.factory.tasks.BuildTask

/** Generates the Debian metadata for the old site. */
@LinuxOsScope
class OldSiteAptRepositoryTask(
    build: ConveyorBuildContext,
    keys: LinuxKeys,
    appConfig: AppConfig,
    releaseConfig: LinuxReleaseConfigAccess,
    private val remoteSiteCheck: RemoteSiteCheckTask
) : AbstractAptRepositoryTask(build, keys, appConfig, releaseConfig) {
    private val moveFrom: SiteConfig.MoveFrom? = appConfig.site.moveFrom

    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        // A reason for unavailability reported by the parent wins; only when it reports none does
        // a missing move-from disable the task.
        return super.getTaskUnavailability() ?: BuildTask.DisabledByConfiguration(
            "app.site.move-from",
            "Not generating Linux artifacts for the old site because app.site.move-from wasn't specified"
        ).takeIf { this.moveFrom == null }
    }

    override val flatLayout: Boolean? get() {
        // This value is read from the check's result on each access, not stored when the task is
        // built.
        return remoteSiteCheck.result.oldSiteShouldUseFlatDebianLayout
    }
}
