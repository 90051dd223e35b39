/*
 * Downloads metadata from the previous site during a move, giving the shared download base the
 * move-from settings, the consistency checks and the hosts whose connection errors are ignored.
 * The task reports itself disabled unless app.site.move-from is set.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.factory.tasks.BuildTask

@BaseScope
class DownloadOldSiteMetadataTask(appConfig: AppConfig) :
    AbstractDownloadMetadataTask(
        appConfig.site.moveFrom,
        appConfig.site.consistencyChecks,
        appConfig.site.ignoreConnectionErrorForHosts
    ) {
    private val moveFrom: SiteConfig.MoveFrom? = appConfig.site.moveFrom

    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        val unavailability = super.getTaskUnavailability()
        // Base-class reasons take precedence, so the move-from message appears only when the base
        // would otherwise allow the task.
        if (unavailability != null) return unavailability
        if (moveFrom == null) return BuildTask.DisabledByConfiguration(
            "app.site.move-from",
            "Not downloading metadata.properties from the old site because app.site.move-from wasn't specified"
        )
        return null
    }
}
