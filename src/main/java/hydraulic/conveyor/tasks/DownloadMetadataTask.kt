/*
 * Creates the metadata download task for the current site, using its consistency checks and its
 * hosts whose connection errors are ignored.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig

@BaseScope
class DownloadMetadataTask(appConfig: AppConfig) :
    AbstractDownloadMetadataTask(
        appConfig.site,
        appConfig.site.consistencyChecks,
        appConfig.site.ignoreConnectionErrorForHosts
    )
