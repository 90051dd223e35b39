/*
 * Registers the app's logo images and a generated resources.pri as extra root files of the MSIX
 * package, then runs the caller's build step. For each of four target sizes it picks the nearest
 * PNG from the supplied icons. It reuses those four picks under three name variants for both logo
 * families, plus one store logo. The PRI file is written into tmpDir. It exists only while build()
 * runs.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.models.findNearestSize
import hydraulic.conveyor.config.views.MSIXConfig
import hydraulic.conveyor.win.MSIXBuilder.FileEntry
import hydraulic.utils.error.UserError
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

private const val RESOURCES_DIRECTORY = "ConveyorMsixResources"
private const val LOGO_44_PREFIX  = "${RESOURCES_DIRECTORY}/Square44x44Logo"
private const val LOGO_150_PREFIX = "${RESOURCES_DIRECTORY}/Square150x150Logo"

private const val RESOURCES_PRI_FILENAME = "resources.pri"

const val LOGO_44_FILE = "${LOGO_44_PREFIX}.png"
const val LOGO_150_FILE = "${LOGO_150_PREFIX}.png"
const val STORE_LOGO_FILE = "${RESOURCES_DIRECTORY}/StoreLogo.png"

fun MSIXBuilder.addResources(config: MSIXConfig, icons: List<Icon>, tmpDir: Path, build: () -> Unit) {
    val targetSizes = listOf(32, 64, 128, 256)
    val targetSizeToFile = targetSizes.associateWith { size ->
        val path = findNearestSize(icons, size).path
        // The nearest icon may not match the target size exactly, but every pick must be a PNG or
        // a UserError is raised.
        UserError.verify(path.fileName.toString().endsWith(".png"), "Icons must be PNG files.")
        path
    }

    // The empty variant yields the plain name, so size 32 with "_altform-unplated" becomes
    // ConveyorMsixResources/Square44x44Logo.targetsize-32_altform-unplated.png, giving 12 logo
    // entries in total.
    setOf("", "_altform-lightunplated", "_altform-unplated").forEach { altform ->
        listOf(32, 64).forEach { size ->
            additionalFilesForRoot += FileEntry(targetSizeToFile.getValue(size), "${LOGO_44_PREFIX}.targetsize-${size}$altform.png")
        }
        listOf(128, 256).forEach { size ->
            additionalFilesForRoot += FileEntry(targetSizeToFile.getValue(size), "${LOGO_150_PREFIX}.targetsize-${size}$altform.png")
        }
    }
    additionalFilesForRoot += FileEntry(targetSizeToFile.getValue(256), STORE_LOGO_FILE)

    val resourcesPRI = tmpDir.resolve(RESOURCES_PRI_FILENAME)
    // CREATE_NEW makes this throw if tmpDir already holds a resources.pri, for example one left
    // from an earlier call.
    FileChannel.open(resourcesPRI, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW).use {
        PRIFileEditor(config.identityName, it).generatePRI()
    }

    additionalFilesForRoot += FileEntry(resourcesPRI)

    // The generated PRI file is only needed while the package is being built.
    try {
        // The PRI entry points at the temporary file, so the build must finish before the finally
        // block deletes it.
        build()
    } finally {
        Files.delete(resourcesPRI)
    }
}
