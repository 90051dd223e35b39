/*
 * Naming and compression helpers that the platform zip tasks pass to ArchiveTask.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.shell.Shell

/**
 * Example: fsname "app", version "1.2", revision 3 gives "app-1.2-3-<os>-<cpu>.zip"; a revision of
 * 0 or less drops that segment.
 */
internal fun AppConfig.zipName(machine: Machine,
                               extension: String = "zip",
) = if (revision > 0)
    "${fsname}-${version}-$revision-${machine.os.identifier}-${machine.cpu.identifier}.$extension"
else
    "${fsname}-${version}-${machine.os.identifier}-${machine.cpu.identifier}.$extension"

/**
 * Any level other than NONE becomes STANDARD.
 */
internal fun AppConfig.CompressionLevel.mapCompressionLevelToShell() =
    if (this == AppConfig.CompressionLevel.NONE)
        Shell.CompressionLevel.NONE
    else
        Shell.CompressionLevel.STANDARD
