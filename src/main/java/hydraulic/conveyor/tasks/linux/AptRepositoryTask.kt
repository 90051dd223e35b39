package hydraulic.conveyor.tasks.linux

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxOsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.tasks.RemoteSiteCheckTask

/**
 * Apt repository whose layout (flat or nested) follows the result of the remote site check.
 */
@LinuxOsScope
class AptRepositoryTask(
    build: ConveyorBuildContext,
    keys: LinuxKeys,
    appConfig: AppConfig,
    releaseConfig: LinuxReleaseConfigAccess,
    private val remoteSiteCheck: RemoteSiteCheckTask,
) : AbstractAptRepositoryTask(build, keys, appConfig, releaseConfig) {
    override val flatLayout: Boolean
        get() = remoteSiteCheck.result.shouldUseFlatDebianLayout
}
