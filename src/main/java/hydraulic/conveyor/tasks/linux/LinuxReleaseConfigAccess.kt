/*
 * Derives .deb file names from the app's long fsname, version and revision, which are read once
 * when the object is constructed.
 */
package hydraulic.conveyor.tasks.linux

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder

@BaseScope
class LinuxReleaseConfigAccess(
    appConfig: AppConfig,
) {
    private val longFsname = appConfig.longFsname
    private val version = appConfig.version
    private val revision = appConfig.revision
    private val versionString = LinuxPackageContentsBuilder.ConfigAccess.versionString(version, revision)

    fun debFileNameFor(cpu: String, libcName: String): String {
        // An empty libc name adds no suffix. A libc name of "musl" adds "_musl", giving for
        // example "<longFsname>_<versionString>_amd64_musl.deb".
        val libcVariant = if (libcName.isEmpty()) "" else "_$libcName"
        return "${longFsname}_${versionString}_$cpu$libcVariant.deb"
    }
}
