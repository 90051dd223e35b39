package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DownloadSiteInfo

@BaseScope
class DownloadMetadataTask(appConfig: AppConfig) :
    AbstractDownloadMetadataTask(
        appConfig.site as DownloadSiteInfo,
        appConfig.site.consistencyChecks,
        appConfig.site.ignoreConnectionErrorForHosts
    )
