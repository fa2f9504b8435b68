// Stand-in for the glok toolkit: colours, sides, cursors and fonts.
package uk.co.ixrerix.glok.scene

import java.awt.Cursor
import java.awt.image.BufferedImage

class Color(val red: Float, val green: Float, val blue: Float, val alpha: Float = 1f) {
    fun opacity(alpha: Float) = Color(red, green, blue, alpha)
    fun toAwt() = java.awt.Color(red, green, blue, alpha)
    fun toHex() = toAwt().let { "#%02x%02x%02x%02x".format(it.red, it.green, it.blue, it.alpha) }

    override fun equals(other: Any?) = other is Color && toHex() == other.toHex()
    override fun hashCode() = toHex().hashCode()

    companion object {
        val WHITE = Color(1f, 1f, 1f)

        /** Parses "#rgb", "#rgba", "#rrggbb" and "#rrggbbaa". */
        fun get(hex: String): Color {
            val digits = hex.removePrefix("#").let { h -> if (h.length <= 4) h.map { "$it$it" }.joinToString("") else h }
            val parts = digits.chunked(2).map { it.toInt(16) / 255f }
            return Color(parts[0], parts[1], parts[2], parts.getOrElse(3) { 1f })
        }

        fun fromAwt(c: java.awt.Color) = Color(c.red / 255f, c.green / 255f, c.blue / 255f, c.alpha / 255f)
    }
}

enum class Side { TOP, RIGHT, BOTTOM, LEFT }

enum class StandardCursor(private val awt: Int) {
    ARROW(Cursor.DEFAULT_CURSOR), CROSSHAIR(Cursor.CROSSHAIR_CURSOR);

    fun awtCursor(): Cursor = Cursor.getPredefinedCursor(awt)
}

/** [fixedWidth] is the advance of one character of a monospaced font, [height] its line height. */
class Font(val awt: java.awt.Font) {
    private val metrics = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(awt)
    val fixedWidth = metrics.charWidth('M').toFloat()
    val height = metrics.height.toFloat()

    fun italics() = Font(awt.deriveFont(java.awt.Font.ITALIC))
}
