// Stand-in for the glok toolkit: a styled, editable text area drawn as a grid of fixed-width cells.
package uk.co.ixrerix.glok.control

import java.awt.*
import java.awt.event.*
import java.awt.event.KeyEvent.*
import java.awt.geom.*
import javax.swing.*
import kotlin.math.roundToInt
import uk.co.ixrerix.glok.action.Action
import uk.co.ixrerix.glok.action.Commands
import uk.co.ixrerix.glok.action.KeyCombination
import uk.co.ixrerix.glok.event.HandlerCombination.BEFORE
import uk.co.ixrerix.glok.event.MouseEvent
import uk.co.ixrerix.glok.property.boilerplate.booleanProperty
import uk.co.ixrerix.glok.property.property
import uk.co.ixrerix.glok.scene.Color
import uk.co.ixrerix.glok.scene.Font
import uk.co.ixrerix.glok.text.*
import uk.co.ixrerix.glok.theme.Tantalum

object TextAreaActions {
    val UNDO = Action("undo", "Undo", KeyCombination(VK_Z, control = true))
    val REDO = Action("redo", "Redo", KeyCombination(VK_Z, control = true, shift = true))
}

/**
 * Edits [document]. Each character is drawn in its own cell, [Font.fixedWidth] wide and
 * `font.height * lineHeight` tall, so that scene coordinates turn into rows and columns.
 * Each edit that the user makes is one batch in the document's history.
 */
class StyledTextArea(val document: StyledTextDocument) : Region() {
    val caretPositionProperty by property(TextPosition(0, 0))
    var caretPosition by caretPositionProperty
    val anchorPositionProperty by property(TextPosition(0, 0))
    var anchorPosition by anchorPositionProperty
    val selectionStart get() = minOf(caretPosition, anchorPosition)
    val selectionEnd get() = maxOf(caretPosition, anchorPosition)
    val readOnlyProperty by booleanProperty(false)
    var readOnly by readOnlyProperty
    private var cachedFont = monospaced()

    val font get() = cachedFont.takeIf { it.awt.size2D == Tantalum.fontSize } ?: monospaced().also { cachedFont = it }

    val lineHeight get() = scene?.theme?.find("styled_text_area")?.get("lineHeight") as? Float ?: 1.2f
    private val rowHeight get() = font.height * lineHeight
    private val lines get() = document.lines
    private val gutter = Cells({ lines.size.toString().length + 1 }, ::paintGutter)
    private val text = Cells({ maxOf(lines.maxOf { it.length } + 2, (spare() / font.fixedWidth).toInt()) }, ::paintText)
    private val scrollPane = ScrollPane(HBox().apply { +gutter; +text })
    override val children = listOf(scrollPane)
    override val peer = JPanel(BorderLayout()).apply {
        add(scrollPane.peer)
        isFocusable = true
        focusTraversalKeysEnabled = false
    }
    val commands = Commands()

    /** Whether a press that reached this area began a drag that selects. */
    private var selecting = false

    init {
        scrollPane.parent = this
        commands.invoke(TextAreaActions.UNDO) { document.history.undo() }
        commands.invoke(TextAreaActions.REDO) { document.history.redo() }
        commands.attachTo(this)
        document.addListener {
            caretPosition = clamp(caretPosition)
            anchorPosition = clamp(anchorPosition)
            text.peer.revalidate()
            requestRedraw()
        }
        Tantalum.fontSizeProperty.addListener { text.peer.revalidate() }
        caretPositionProperty.addListener {
            text.peer.repaint()
            SwingUtilities.invokeLater { text.peer.scrollRectToVisible(cell(caretPosition).bounds) }
        }
        peer.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (keyPressed(e.keyCode, e.isShiftDown)) e.consume()
            }

            override fun keyTyped(e: KeyEvent) {
                val c = e.keyChar
                if (!readOnly && c >= ' ' && c != '\u007f' && !e.isControlDown && !e.isAltDown && !e.isMetaDown) {
                    insertText(c.toString())
                    e.consume()
                }
            }
        })
        // Registered first, so it runs before any other.
        onMouseReleased(BEFORE) { selecting = false }
        onMouseDragged { if (selecting) moveTo(positionAt(it), true) }
        onMousePressed {
            selecting = true
            moveTo(positionAt(it), it.isShiftDown)
            peer.requestFocusInWindow()
        }
    }

    /** Replaces the selection with [text] as a recorded edit, unless [readOnly]. */
    fun insertText(text: String) = replace(selectionStart, selectionEnd, text)

    private fun replace(from: TextPosition, to: TextPosition, text: String) {
        if (readOnly) return
        val change = ReplaceText(document, from, document.textBetween(from, to), text)
        with(document.history) {
            beginBatch("Edit").addChange(change)
            endBatch()
        }
        moveTo(change.end(text), false)
    }

    /**
     * Deletes from the caret to [p] as a selection, so that [readOnly] is judged on the rows that the
     * deletion touches, such as a line break beside read-only rows. A refused one leaves no selection behind.
     */
    private fun deleteTo(p: TextPosition) {
        val c = caretPosition
        anchorPosition = p
        insertText("")
        if (readOnly) anchorPosition = c
    }

    private fun moveTo(position: TextPosition, extend: Boolean) {
        caretPosition = position
        if (!extend) anchorPosition = position
    }

    /** The position one character before or after [p], or [p] at either end of the document. */
    private fun step(p: TextPosition, forward: Boolean) = when {
        forward && p.column < lines[p.row].length -> TextPosition(p.row, p.column + 1)
        forward && p.row < lines.size - 1 -> TextPosition(p.row + 1, 0)
        !forward && p.column > 0 -> TextPosition(p.row, p.column - 1)
        !forward && p.row > 0 -> TextPosition(p.row - 1, lines[p.row - 1].length)
        else -> p
    }

    /** Keys that the area does not edit with (all of them while [readOnly]) are left to the commands. */
    private fun keyPressed(key: Int, shift: Boolean): Boolean {
        val c = caretPosition
        val selected = c != anchorPosition
        when {
            key == VK_LEFT -> moveTo(step(c, false), shift)
            key == VK_RIGHT -> moveTo(step(c, true), shift)
            key == VK_UP -> moveTo(clamp(TextPosition(c.row - 1, c.column)), shift)
            key == VK_DOWN -> moveTo(clamp(TextPosition(c.row + 1, c.column)), shift)
            key == VK_HOME -> moveTo(TextPosition(c.row, 0), shift)
            key == VK_END -> moveTo(TextPosition(c.row, lines[c.row].length), shift)
            readOnly -> return false
            key == VK_ENTER -> insertText("\n")
            key == VK_TAB -> insertText(Indentation.defaultIndentation.text)
            key == VK_BACK_SPACE -> deleteTo(if (selected) anchorPosition else if (c.column == 0) step(c, false)
                else TextPosition(c.row, Indentation.defaultIndentation.backspaceTo(lines[c.row], c.column)))
            key == VK_DELETE -> deleteTo(if (selected) anchorPosition else step(c, true))
            else -> return false
        }
        return true
    }

    private fun clamp(p: TextPosition): TextPosition {
        val row = p.row.coerceIn(0, lines.size - 1)
        return TextPosition(row, p.column.coerceIn(0, lines[row].length))
    }

    private fun positionAt(e: MouseEvent) = clamp(TextPosition(
        ((e.sceneY - text.sceneY - text.surroundTop()) / rowHeight).toInt(),
        ((e.sceneX - text.sceneX - text.surroundLeft()) / font.fixedWidth).roundToInt()
    ))

    private fun cell(p: TextPosition) = Rectangle2D.Float(
        text.surroundLeft() + p.column * font.fixedWidth, text.surroundTop() + p.row * rowHeight, font.fixedWidth, rowHeight
    )

    private fun Map<String, Any>?.awt(key: String) = (this?.get(key) as? Color)?.toAwt()
    private fun color(selector: String, key: String) = scene?.theme?.find(selector).awt(key)

    /** Fills [c] with [color], and gives the baseline of each row that [g] shows to [draw]. */
    private fun paintRows(g: Graphics2D, c: JComponent, color: java.awt.Color?, draw: (row: Int, baseline: Float) -> Unit) {
        g.color = color ?: java.awt.Color.WHITE
        g.fillRect(0, 0, c.width, c.height)
        g.font = font.awt
        val clip = g.clipBounds ?: c.bounds
        val shift = (rowHeight - font.height) / 2 + g.fontMetrics.ascent
        for (row in maxOf(0, (clip.y / rowHeight).toInt())..minOf(lines.size - 1, (clip.maxY / rowHeight).toInt())) {
            draw(row, cell(TextPosition(row, 0)).y + shift)
        }
    }

    private fun paintGutter(g: Graphics2D) {
        paintRows(g, gutter.peer, color("root", "background")) { row, baseline ->
            val number = (row + 1).toString()
            g.color = java.awt.Color.GRAY
            g.drawString(number, gutter.peer.width - (number.length + 0.5f) * font.fixedWidth, baseline)
        }
    }

    /** Highlights and the selection under the text, then each character in the colour of the last highlight giving one. */
    private fun paintText(g: Graphics2D) {
        val ranges = document.ranges.mapNotNull { range -> scene?.theme?.find(range.highlight.selector)?.let { range to it } }
        val foreground = color("text", "textColor") ?: java.awt.Color.BLACK

        // The pixels of row that from..to covers; to the right edge when it goes on past the row.
        fun xs(from: TextPosition, to: TextPosition, row: Int) = if (row < from.row || row > to.row) null else
            cell(TextPosition(row, if (row == from.row) from.column else 0)).x to (if (row == to.row) cell(to).x else text.peer.width.toFloat())

        fun fill(x: Pair<Float, Float>?, y: Float, height: Float, color: java.awt.Color?, arc: Float = 0f) {
            if (x == null || color == null) return
            g.color = color
            g.fill(RoundRectangle2D.Float(x.first, y, x.second - x.first, height, arc, arc))
        }
        paintRows(g, text.peer, color("text", "background")) { row, baseline ->
            val y = cell(TextPosition(row, 0)).y
            for ((range, attributes) in ranges) {
                val x = xs(range.from, range.to, row)
                fill(x, y, rowHeight, attributes.awt("background"))
                fill(x, y, rowHeight, attributes.awt("roundedBackground"), rowHeight / 2)
                fill(x, baseline + 1, 1f, attributes.awt("underline"))
            }
            if (caretPosition != anchorPosition) {
                fill(xs(selectionStart, selectionEnd, row), y, rowHeight, color("selection", "background") ?: java.awt.Color(0x8099ccff.toInt(), true))
            }
            for ((i, c) in lines[row].withIndex()) {
                val x = cell(TextPosition(row, i)).x
                g.color = ranges.lastOrNull { (range, attributes) ->
                    attributes["textColor"] is Color && xs(range.from, range.to, row)?.let { x >= it.first && x < it.second } == true
                }?.second.awt("textColor") ?: foreground
                if (c >= ' ') g.drawString(c.toString(), x, baseline)
            }
        }
        if (peer.hasFocus()) fill(cell(caretPosition).let { it.x - 1 to it.x + 1 }, cell(caretPosition).y, rowHeight, foreground)
    }

    /** The gutter or the text region: [columns] cells wide, as tall as the document, drawn by [draw]. */
    private inner class Cells(columns: () -> Int, draw: (Graphics2D) -> Unit) : Region() {
        override val peer: JComponent = object : JComponent() {
            override fun paintComponent(g: Graphics) = draw(g as Graphics2D)
            override fun getPreferredSize() =
                Dimension((columns() * this@StyledTextArea.font.fixedWidth).toInt() + 1, (lines.size * rowHeight).toInt() + 1)
        }
    }

    /** The width that the text region can fill without a horizontal scroll bar. */
    private fun spare(): Int = scrollPane.peer.let { it.width - it.insets.left - it.insets.right - it.verticalScrollBar.preferredSize.width } -
        gutter.peer.preferredSize.width

    private fun monospaced() = Font(java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 1).deriveFont(Tantalum.fontSize))
}
