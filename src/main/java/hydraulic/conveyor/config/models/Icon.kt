/*
 * Loads icon images and validates each one as it is constructed: the file must be readable and
 * regular, end in .png, decode through ImageIO, be square, use 4-byte ABGR pixels and have a width
 * from a fixed set. The companion's loadFrom lists a directory, warns about non-PNG entries,
 * builds an Icon for every PNG and sorts them by size, then path. Any failed check throws, so one
 * bad PNG aborts the whole load.
 */
package hydraulic.conveyor.config.models

import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.awt.image.BufferedImage
import java.io.IOException
import java.nio.file.Path

import javax.imageio.ImageIO

import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile

class Icon(val path: Path) : Comparable<Icon> {
    private val name = path.fileName.toString()
    val size: Int
    val image: BufferedImage

    init {
        if (!path.isReadable() || !path.isRegularFile())
            throw IOException("Icon file '${path}' could not be read.")

        val lowerName = path.fileName.toString().lowercase()
        val type = lowerName.substringAfterLast('.')
        if (type != "png") {
            throw InvalidIconException("Icon file $lowerName must be a PNG at this time.")
        }

        // ImageIO.read returns null when no installed reader recognises the bytes, so the elvis
        // turns that into a user-facing error.
        image = ImageIO.read(path.toUri().toURL())
            ?: throw InvalidIconException("The icon file $name has an unrecognized format.")
        if (image.width != image.height)
            throw InvalidIconException("Icon $name is not square, ignoring. (${image.width}x${image.height})")
        val validWidth = image.width in setOf(
            16, 32, 64, 128, 256, 512, 1024,
            24, 44, 150, 48
        )
        // The pixel layout is checked before the width, so an image failing both reports the
        // layout error.
        if (image.type != BufferedImage.TYPE_4BYTE_ABGR)
            throw InvalidIconException("Icon file $name must use RGBA pixel ordering [${image.type}].")
        if (!validWidth)
            throw InvalidIconException("Icon file $name is no good: only width/height powers of 2 between 16 and 512 pixels are widely supported.")
        size = image.width
    }

    /**
     * A 16-pixel icon sorts before a 32-pixel one whatever their names, and two 256-pixel icons
     * fall back to Path ordering.
     */
    override fun compareTo(other: Icon) = COMPARATOR.compare(this, other)
    override fun toString(): String = "[${size}]${path.fileName}"

    companion object {
        @JvmField
        val COMPARATOR: Comparator<Icon> = Comparator.comparing(Icon::size).thenComparing(Comparator.comparing(Icon::path))

        fun loadFrom(directory: Path): List<Icon> {
            val allFiles = Shell.at(directory).use { it.find("*") }
            val pngFiles = allFiles.filter { it.toString().lowercase().endsWith(".png") }
            // List subtraction drops every entry equal to one in pngFiles, leaving those without a
            // .png suffix in any letter case.
            val nonPngFiles = allFiles - pngFiles
            if (nonPngFiles.isNotEmpty())
                PrintUtils.printWarning("Icon inputs must be PNGs at this time (SVG support is on the way):\n" + nonPngFiles.bulletedList())
            return pngFiles.map { Icon(it) }.sorted()
        }
    }

    class InvalidIconException(msg: String) : UserError(msg)
}
