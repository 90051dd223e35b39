package hydraulic.conveyor.tools.icon

import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

/** The shape of a generated icon's background. */
enum class IconStyleOption { ROUNDED, SQUARE }

/**
 * Draws an icon of [size] pixels: [label] in white on a background of the given [style], filled with [gradient]
 * ("#rrggbb" or "#rrggbb;#rrggbb", top to bottom). Without a gradient the colours are chosen from the label.
 */
fun renderIcon(size: Int, style: IconStyleOption, label: String, gradient: String?): BufferedImage {
    // Hue comes from the low 16 bits of the label's hash, so a label always gets the same colour;
    // e.g. 0x8000 gives hue 0.5. A single gradient colour gives a flat fill.
    val colors = gradient?.split(';')?.map { Color.decode(it.trim()) }
        ?: Color.getHSBColor((label.hashCode() and 0xFFFF) / 65536f, 0.55f, 0.85f).let { listOf(it, it.darker()) }
    // The alpha channel keeps the corners outside a rounded background transparent.
    val image = BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR)
    val g = image.createGraphics()
    try {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.paint = GradientPaint(0f, 0f, colors.first(), 0f, size.toFloat(), colors.last())
        val s = size.toDouble()
        when (style) {
            IconStyleOption.SQUARE -> g.fillRect(0, 0, size, size)
            IconStyleOption.ROUNDED -> g.fill(RoundRectangle2D.Double(s * 0.05, s * 0.05, s * 0.9, s * 0.9, s * 0.35, s * 0.35))
        }
        g.color = Color.WHITE
        // At least 1 point; a 16 px icon gets a 7 point font.
        g.font = Font(Font.SANS_SERIF, Font.BOLD, maxOf(1, (size * 0.45).toInt()))
        val metrics = g.fontMetrics
        g.drawString(label, (size - metrics.stringWidth(label)) / 2, (size - metrics.height) / 2 + metrics.ascent)
    } finally {
        g.dispose()
    }
    return image
}
