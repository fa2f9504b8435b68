package uk.co.ixrerix.blokart.model.history

import uk.co.ixrerix.blokart.model.Document
import uk.co.ixrerix.glok.history.Change

/**
 * A change to the rows of [document] that may move its diagrams: inserting plain text or a diagram.
 */
interface StructuralChange : Change {
    val document: Document
}
