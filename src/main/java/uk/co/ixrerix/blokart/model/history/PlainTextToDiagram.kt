package uk.co.ixrerix.blokart.model.history

import uk.co.ixrerix.blokart.model.DiagramImpl
import uk.co.ixrerix.glok.control.TextPosition

/**
 * Adds [diagram], read from [rows] (its rows' text), to its document. Undoing gives back the text.
 */
class PlainTextToDiagram(override val diagram: DiagramImpl, private val rows: List<String>) : DiagramChange {

    override fun redo() {
        diagram.document.add(diagram)
        diagram.document.fireChange(this, false)
    }

    override fun undo() {
        val text = diagram.document.textDocument
        diagram.document.remove(diagram)
        // The diagram's rows give way to the saved text. If rows has a different count from toRow
        // - fromRow + 1, the rows below shift.
        text.replace(TextPosition(diagram.fromRow, 0), TextPosition(diagram.toRow, text.lines[diagram.toRow].length), rows.joinToString("\n"))
        diagram.document.fireChange(this, true)
    }
}

/**
 * Drops [diagram] from its document, keeping its text. Undoing restores it.
 */
class DiagramToPlainText(override val diagram: DiagramImpl) : DiagramChange {

    /**
     * Only the diagram is dropped; its drawn text stays as plain rows.
     */
    override fun redo() {
        diagram.document.remove(diagram)
        diagram.document.fireChange(this, false)
    }

    override fun undo() {
        diagram.document.add(diagram)
        diagram.document.fireChange(this, true)
    }
}
