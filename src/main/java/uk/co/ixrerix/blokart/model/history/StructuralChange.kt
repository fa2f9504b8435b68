package uk.co.ixrerix.blokart.model.history

import uk.co.ixrerix.blokart.model.DiagramImpl
import uk.co.ixrerix.blokart.model.Document
import uk.co.ixrerix.glok.control.TextPosition
import uk.co.ixrerix.glok.history.Change

/**
 * A change to the rows of [document], which may move its diagrams.
 */
interface StructuralChange : Change {
    val document: Document
}

/**
 * Inserts [rows] line breaks at [position], moving the diagrams after it but [keep]; the new rows
 * are the new [diagram], if any.
 */
class InsertRows(
    override val document: Document, val position: TextPosition, val rows: Int,
    val keep: DiagramImpl?, val diagram: DiagramImpl? = null
) : StructuralChange {

    override fun redo() {
        document.edit(position, position, "\n".repeat(rows), keep)
        diagram?.let { document.add(it) }
        document.fireChange(this, false)
    }

    override fun undo() {
        // Undo runs in the reverse order of redo: the diagram goes before its rows do.
        diagram?.let { document.remove(it) }
        // This removes exactly the inserted breaks. Inserting two at (2, 3) and undoing removes
        // from (2, 3) to (4, 0).
        document.edit(position, TextPosition(position.row + rows, 0), "", keep)
        document.fireChange(this, true)
    }
}
