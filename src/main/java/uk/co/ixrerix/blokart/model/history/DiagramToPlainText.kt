package uk.co.ixrerix.blokart.model.history

import uk.co.ixrerix.blokart.model.DiagramImpl

/**
 * Drops [diagram] from its document, keeping its text. Undoing restores it.
 */
class DiagramToPlainText(override val diagram: DiagramImpl) : DiagramChange {

    override fun redo() {
        diagram.document.remove(diagram)
        diagram.document.fireChange(this, false)
    }

    override fun undo() {
        diagram.document.add(diagram)
        diagram.document.fireChange(this, true)
    }
}
