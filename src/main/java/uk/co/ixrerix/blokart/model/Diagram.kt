package uk.co.ixrerix.blokart.model

import uk.co.ixrerix.blokart.model.history.DeleteShape
import uk.co.ixrerix.glok.control.TextPosition
import uk.co.ixrerix.glok.text.HighlightRange
import uk.co.ixrerix.glok.text.StyledTextDocument
import uk.co.ixrerix.glok.text.ThemedHighlight
import kotlin.math.max
import kotlin.math.min

/**
 * A run of rows, [fromRow] to [toRow] inclusive, of a [Document], drawn from its shapes.
 */
interface Diagram {
    val document: Document
    val fromRow: Int
    val toRow: Int
    val height: Int
    val labels: List<DiagramLabel>

    /**
     * Boxes, connections, then labels: the drawing order.
     */
    val allShapes: List<List<Shape>>

    fun invalidate()

    /**
     * Redraws the rows when invalid, and returns whether it did.
     */
    fun ensureUpdated(textDocument: StyledTextDocument): Boolean

    fun deleteShape(shape: Shape)
}

class DiagramImpl(override val document: Document, override var fromRow: Int, override var toRow: Int) : Diagram {

    /**
     * A comment marker with its leading spaces, written over the first columns of every row.
     */
    var prefix = ""

    val boxes = mutableListOf<Box>()
    val connections = mutableListOf<Connection>()
    override val labels = mutableListOf<DiagramLabel>()

    override val height get() = toRow - fromRow + 1
    override val allShapes: List<List<Shape>> get() = listOf(boxes, connections, labels)

    private var valid = false

    private val highlight = ThemedHighlight(".blokart_diagram")

    override fun invalidate() {
        valid = false
    }

    @Suppress("UNCHECKED_CAST")
    private fun listFor(shape: Shape) = when (shape) {
        is Box -> boxes
        is Connection -> connections
        is DiagramLabel -> labels
        else -> null
    } as MutableList<Shape>?

    internal fun indexOf(shape: Shape) = listFor(shape)?.indexOf(shape) ?: -1

    /**
     * Adds [shape] (each shape of a group) without recording a change, at [index] of its list or
     * at the end.
     */
    fun add(shape: Shape, index: Int = Int.MAX_VALUE) {
        // Members of a group always go at the end of their lists; index applies to single shapes
        // only.
        if (shape is ShapeGroup) shape.shapes.forEach { add(it) }
        else listFor(shape)?.let { it.add(min(index, it.size), shape) }
    }

    fun remove(shape: Shape) {
        if (shape is ShapeGroup) shape.shapes.forEach { remove(it) } else listFor(shape)?.remove(shape)
    }

    override fun deleteShape(shape: Shape) = record("Delete", DeleteShape(shape))

    /**
     * The rows as text: boxes, connections and labels drawn onto spaces, the prefix written over
     * the first columns, and trailing spaces removed.
     */
    fun draw(): List<String> {
        val shapes = allShapes.flatten()
        // At least as wide as the prefix, so the substring below never fails. With no shapes the
        // width is just the prefix length; with a prefix of 3 and a rightmost column of 10 it is
        // 11.
        val grid = Grid(height, max(prefix.length, (shapes.maxOfOrNull { it.rightColumn() } ?: -1) + 1))
        for (shape in shapes) {
            shape.refreshDescription()
            shape.draw(grid)
        }
        // The prefix overwrites whatever shapes drew in its columns.
        return grid.rows.map { (prefix + String(it).substring(prefix.length)).trimEnd() }
    }

    override fun ensureUpdated(textDocument: StyledTextDocument): Boolean {
        if (valid) return false
        // Marked valid before the text is replaced, so an invalidate() caused by that edit is
        // kept, not overwritten.
        valid = true
        val from = TextPosition(fromRow, 0)
        val to = TextPosition(toRow, textDocument.lines[toRow].length)
        val text = draw().joinToString("\n")
        // Unchanged text makes no edit, so redrawing alone adds nothing to the text.
        if (textDocument.textBetween(from, to) != text) textDocument.replace(from, to, text)
        removeHighlight(textDocument)
        // Ends at column 0 of the next row so the last row's line end is covered; owned by this
        // diagram so removeHighlight finds it.
        textDocument.ranges.add(HighlightRange(from, TextPosition(toRow + 1, 0), highlight, this))
        return true
    }

    fun removeHighlight(textDocument: StyledTextDocument) {
        textDocument.ranges.removeIf { it.owner === this }
    }
}
