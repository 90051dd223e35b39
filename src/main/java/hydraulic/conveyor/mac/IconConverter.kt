package hydraulic.conveyor.mac

import com.github.gino0631.icns.IcnsBuilder
import com.github.gino0631.icns.IcnsType
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.models.Icon
import hydraulic.utils.error.UserError
import java.io.ByteArrayInputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import kotlin.io.path.inputStream
import org.tinylog.kotlin.Logger

/**
 * Converts the given list of pngs into an ICNS file.
 *
 * Sizes that have no matching ICNS type are skipped.
 */
fun List<Icon>.toICNS(output: OutputStream) {
    val builder = IcnsBuilder.getInstance()
    // Add everything in order.
    for (icon in this) {
        UserError.verify(icon.path.fileName.toString().substringAfterLast('.').lowercase() == "png",
            "Icon files must be PNGs (${icon.path.fileName})")

        Logger.trace { "Adding ${icon.path.fileName} (${icon.size}x${icon.size}) to ICNS file." }
        when (icon.size) {
            // Small icons are stored as 24bpp RGB with a separate 8-bit alpha mask.
            16, 32, 48 -> {
                icon.path.inputStream().buffered().use { stream ->
                    val img = ImageIO.read(stream)
                    check(img.width == icon.size)
                    check(img.height == icon.size)

                    // 3 bytes per pixel, plus one header byte for every 128 bytes of data.
                    val bytes = ByteBuffer.allocate(img.width * img.height * 3 + img.width * img.height * 3 / 128)
                    val alphaBytes = ByteArray(img.width * img.height)
                    // red      0xAA_RR_GG_BB >> 16 & 0xFF
                    // green    0xAA_RR_GG_BB >> 8 & 0xFF
                    // blue     0xAA_RR_GG_BB
                    // alpha    0xAA_RR_GG_BB >> 24 & 0xFF
                    val ints = IntArray(img.width * img.height)
                    img.getRGB(0, 0, img.width, img.height, ints, 0, img.width)

                    // Write the red, green and blue planes one after another.
                    stripe(ints, bytes, 16)
                    stripe(ints, bytes, 8)
                    stripe(ints, bytes, 0)
                    // The alpha channel goes into its own mask.
                    for (i in ints.indices) {
                        alphaBytes[i] = (ints[i] shr 24).toByte()
                    }

                    bytes.flip()
                    val (rgbType, maskType) = when (icon.size) {
                        16 -> IcnsType.ICNS_16x16_24BIT_IMAGE to IcnsType.ICNS_16x16_8BIT_MASK
                        32 -> IcnsType.ICNS_32x32_24BIT_IMAGE to IcnsType.ICNS_32x32_8BIT_MASK
                        48 -> IcnsType.ICNS_48x48_24BIT_IMAGE to IcnsType.ICNS_48x48_8BIT_MASK
                        else -> throw IllegalStateException(icon.size.toString())
                    }
                    builder.add(rgbType, ByteArrayInputStream(bytes.array()))
                    builder.add(maskType, ByteArrayInputStream(alphaBytes))
                }
                // The Retina slot of this pixel size (ic11 holds 32 px) takes the PNG as it is.
                for (alias in sizesToIcnsType[icon.size].orEmpty().filter { it.hasRetinaDisplay() }) {
                    icon.path.inputStream().buffered().use { builder.add(alias, it) }
                }
            }
            else -> {
                val aliases = sizesToIcnsType[icon.size]
                if (aliases == null) {
                    // Sizes 44 and 150 are skipped without a warning.
                    if (icon.size != 44 && icon.size != 150)
                        PrintUtils.printWarning("Icon size ${icon.size} not supported by Apple.")
                } else {
                    for (alias in aliases) {
                        icon.path.inputStream().buffered().use { builder.add(alias, it) }
                    }
                }
            }
        }
    }
    builder.build().writeTo(output)
}

private fun stripe(ints: IntArray, bytes: ByteBuffer, shift: Int) {
    for (i in ints.indices) {
        val pixel = ints[i]

        // Each run of up to 128 bytes starts with a header byte.
        if (i % 128 == 0) {
            val whocares = (ints.size - i) % 128
            val ugh = 127 - whocares
            bytes.put(ugh.toByte())
        }

        bytes.put((pixel shr shift).toByte())
    }
}

private val sizesToIcnsType = IcnsType.values()
    .filter { it.name.endsWith("_JPEG_PNG_IMAGE") }
    .groupBy {
        // The size in pixels: a Retina type (e.g. 128x128_2X, ic13) holds an image twice its points.
        if (it.width != it.height) -1 else it.width
    }
    .minus(-1)
