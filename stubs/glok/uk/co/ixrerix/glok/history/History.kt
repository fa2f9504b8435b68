// Stand-in for the glok toolkit: undo and redo of batches of changes.
package uk.co.ixrerix.glok.history

import uk.co.ixrerix.glok.property.SimpleProperty
import uk.co.ixrerix.glok.property.boilerplate.ObservableBoolean

interface Change {
    fun redo()
    fun undo()
}

class Batch {
    val changes = mutableListOf<Change>()

    fun addChange(change: Change) {
        change.redo()
        changes.add(change)
    }
}

/**
 * Batches before [index] can be undone, those from it on redone. The saved mark is the index at
 * the last save (-1 once that point can no longer be reached).
 */
class History {
    private val batches = mutableListOf<Batch>()
    private var index = 0
    private var savedIndex = 0
    private var open: Batch? = null

    private val mutableUndoable = SimpleProperty(false)
    val undoableProperty: ObservableBoolean = mutableUndoable.asReadOnly()
    private val mutableRedoable = SimpleProperty(false)
    val redoableProperty: ObservableBoolean = mutableRedoable.asReadOnly()
    val isSaved get() = index == savedIndex

    fun beginBatch(label: String): Batch {
        endBatch()
        return Batch().also { open = it }
    }

    fun currentBatch() = open

    fun endBatch() {
        val batch = open ?: return
        open = null
        if (batch.changes.isEmpty()) return
        batches.subList(index, batches.size).clear()
        if (savedIndex > index) savedIndex = -1
        batches.add(batch)
        index++
        update()
    }

    fun undo() {
        endBatch()
        if (index == 0) return
        index--
        batches[index].changes.asReversed().forEach { it.undo() }
        update()
    }

    fun redo() {
        endBatch()
        if (index == batches.size) return
        batches[index].changes.forEach { it.redo() }
        index++
        update()
    }

    fun markSaved() {
        endBatch()
        savedIndex = index
    }

    private fun update() {
        mutableUndoable.value = index > 0
        mutableRedoable.value = index < batches.size
    }
}
