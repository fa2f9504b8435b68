package uk.co.ixrerix.blokart.model.history

import uk.co.ixrerix.blokart.model.DiagramImpl
import uk.co.ixrerix.glok.control.TextPosition

/**
 * Makes [diagram], read from [rows] (the text of its rows), one of its document's diagrams.
 * Undoing gives the rows back their old text.
 */
class PlainTextToDiagram(override val diagram: DiagramImpl, private val rows: List<String>) : DiagramChange {

    override fun redo() {
        diagram.document.add(diagram)
        diagram.document.fireChange(this, false)
    }

    override fun undo() {
        val document = diagram.document
        document.remove(diagram)
        val lines = document.textDocument.lines
        document.textDocument.replace(
            TextPosition(diagram.fromRow, 0), TextPosition(diagram.toRow, lines[diagram.toRow].length), rows.joinToString("\n")
        )
        document.fireChange(this, true)
    }
}
