package uk.co.ixrerix.blokart.model.history

import uk.co.ixrerix.blokart.model.Diagram
import uk.co.ixrerix.blokart.model.DiagramImpl
import uk.co.ixrerix.glok.control.TextPosition

/**
 * Adds [rows] blank rows to [diagram]: at its top, moving its shapes down with them, or at its
 * bottom. The diagrams below move down.
 */
class GrowDiagramImpl(override val diagram: Diagram, val atTop: Boolean, val rows: Int) : DiagramChange {

    override fun redo() = grow(rows)
    override fun undo() = grow(-rows)

    private fun grow(delta: Int) {
        val diagram = diagram as DiagramImpl
        val lines = diagram.document.textDocument.lines
        fun end(row: Int) = TextPosition(row, lines[row].length)
        // Rows go in (or out) at the start of the first row, or after the last row.
        val from = if (atTop) TextPosition(diagram.fromRow, 0) else end(diagram.toRow + minOf(delta, 0))
        val to = when {
            delta > 0 -> from
            // At the top, -delta whole rows from fromRow are removed, with their breaks.
            atTop -> TextPosition(diagram.fromRow - delta, 0)
            else -> end(diagram.toRow)
        }
        diagram.document.edit(from, to, "\n".repeat(maxOf(delta, 0)), diagram)
        diagram.toRow += delta
        // Growing at the top moves every shape by delta rows, so shapes keep their place relative
        // to the text.
        if (atTop) diagram.allShapes.flatten().forEach { it.translate(delta, 0) }
        diagram.document.fireChange(this, delta < 0)
    }
}
