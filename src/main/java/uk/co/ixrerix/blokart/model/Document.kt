package uk.co.ixrerix.blokart.model

import uk.co.ixrerix.blokart.BlokartSettings
import uk.co.ixrerix.blokart.model.history.DiagramChange
import uk.co.ixrerix.blokart.model.history.DiagramToPlainText
import uk.co.ixrerix.blokart.model.history.InsertRows
import uk.co.ixrerix.blokart.model.history.PlainTextToDiagram
import uk.co.ixrerix.blokart.model.history.StructuralChange
import uk.co.ixrerix.glok.control.TextPosition
import uk.co.ixrerix.glok.history.Change
import uk.co.ixrerix.glok.text.StyledTextDocument
import java.lang.ref.WeakReference

/**
 * A text, some runs of whose rows are [diagrams]. Each change of the program's own is a history
 * change that calls [fireChange] once it has been applied or undone.
 */
class Document(text: String) {

    val textDocument = StyledTextDocument(text)
    val history = textDocument.history

    private val mutableDiagrams = mutableListOf<DiagramImpl>()

    /**
     * In row order.
     */
    val diagrams: List<DiagramImpl> get() = mutableDiagrams

    private val listeners = mutableListOf<WeakReference<(Document, Change, Boolean) -> Unit>>()

    /**
     * The diagram that the edit in progress must not move.
     */
    private var pinned: DiagramImpl? = null

    init {
        // Each run of rows that show a block or line marker after one prefix is a diagram.
        val lines = textDocument.lines
        var row = 0
        while (row < lines.size) {
            val prefix = prefixOf(lines[row])
            var end = row
            // The run ends at the first row with another prefix or without a block or marker
            // character after the prefix.
            while (end < lines.size && prefixOf(lines[end]) == prefix && lines[end].drop(prefix.length).any {
                    it in BlockMetaData.variationCharacters || it in BlockMetaData.lineMarkerCharacters
                }) end++
            if (end > row) add(DiagramImpl(this, row, end - 1).also { it.prefix = prefix; read(it, lines.subList(row, end)) })
            // Always moves on at least one row, even when no diagram starts here.
            row = maxOf(end, row + 1)
        }
        // An edit that changes the number of lines moves the diagrams after its start, and one at
        // column 0 of a diagram's first row moves that diagram too.
        textDocument.addListener { edit ->
            val delta = edit.newEnd.row - edit.oldEnd.row
            for (diagram in mutableDiagrams) {
                // The pinned diagram stays put during its own edit.
                if (delta != 0 && diagram !== pinned && (diagram.fromRow > edit.from.row ||
                            diagram.fromRow == edit.from.row && edit.from.column == 0)
                ) {
                    diagram.fromRow += delta
                    diagram.toRow += delta
                    diagram.invalidate()
                }
            }
        }
    }

    fun diagramAtRow(row: Int) = diagrams.firstOrNull { row in it.fromRow..it.toRow }

    /**
     * The caller keeps the returned listener, which is held weakly.
     */
    fun addWeakListener(listener: (Document, Change, Boolean) -> Unit) = listener.also {
        listeners.add(WeakReference(it))
    }

    /**
     * Redraws at once the diagram of a [DiagramChange] (each diagram, for a [StructuralChange])
     * while it is in the document, then tells the listeners.
     */
    fun fireChange(change: Change, isUndo: Boolean) {
        for (diagram in diagrams) {
            if (change is StructuralChange || change is DiagramChange && change.diagram === diagram) {
                diagram.invalidate()
                diagram.ensureUpdated(textDocument)
            }
        }
        // Listeners that have been collected are dropped first. A copy is iterated, so a listener
        // may add others while being called.
        listeners.removeAll { it.get() == null }
        listeners.toList().forEach { it.get()?.invoke(this, change, isUndo) }
    }

    /**
     * A new empty line at [position]: above a diagram at column 0 of its first row, below it at
     * the end of its last row.
     */
    fun insertPlainText(position: TextPosition) = record(
        "Insert Text",
        InsertRows(this, position, 1, diagramAtRow(position.row)?.takeIf { position != TextPosition(it.fromRow, 0) })
    )

    /**
     * Blank rows as a new diagram at [row], or above the diagram holding it.
     */
    fun insertDiagram(row: Int) {
        val at = diagramAtRow(row)?.fromRow ?: row
        // Five rows, at to at + 4, with the prefix of the row where they go.
        val diagram = DiagramImpl(this, at, at + 4).also { it.prefix = prefixOf(textDocument.lines[at]) }
        record("Insert Diagram", InsertRows(this, TextPosition(at, 0), 5, null, diagram))
    }

    /**
     * Reads the rows into a new diagram, unless a diagram holds one of them.
     */
    fun plainTextToDiagram(fromRow: Int, toRow: Int) {
        if (diagrams.any { it.fromRow <= toRow && it.toRow >= fromRow }) return
        val rows = textDocument.lines.subList(fromRow, toRow + 1).toList()
        // The first row's prefix is used only if every row starts with it; otherwise no prefix is
        // used.
        val prefix = prefixOf(rows[0]).takeIf { prefix -> rows.all { it.startsWith(prefix) } } ?: ""
        val diagram = DiagramImpl(this, fromRow, toRow).also { it.prefix = prefix; read(it, rows) }
        record("Plain Text to Diagram", PlainTextToDiagram(diagram, rows))
    }

    fun diagramToPlainText(diagram: Diagram) = record("Diagram to Plain Text", DiagramToPlainText(diagram as DiagramImpl))

    /**
     * Adds the shapes that [rows], the diagram's text, show.
     */
    fun read(diagram: DiagramImpl, rows: List<String>) = DiagramReader(diagram, rows).read()

    /**
     * Replaces text, moving the diagrams after it but [keep].
     */
    internal fun edit(from: TextPosition, to: TextPosition, text: String, keep: DiagramImpl?) {
        // Pinned only for this one replace, during which the listener runs.
        pinned = keep
        textDocument.replace(from, to, text)
        pinned = null
    }

    /**
     * The index is the number of diagrams starting earlier, which keeps the list in row order.
     */
    internal fun add(diagram: DiagramImpl) = mutableDiagrams.add(mutableDiagrams.count { it.fromRow < diagram.fromRow }, diagram)

    internal fun remove(diagram: DiagramImpl) = mutableDiagrams.remove(diagram)

    private fun record(label: String, change: Change) {
        history.beginBatch(label).addChange(change)
        history.endBatch()
    }

    /**
     * With comments enabled, the spaces and comment marker that start [line], if any.
     */
    private fun prefixOf(line: String): String {
        if (!BlokartSettings.enableComments) return ""
        val spaces = line.takeWhile { it == ' ' }.length
        // The longest marker is tried first, so "///" wins over "//" on a line that starts with
        // both.
        return BlokartSettings.comments.lines().map { it.trim() }.filter { it.isNotEmpty() }.sortedByDescending { it.length }
            .firstOrNull { line.startsWith(it, spaces) }?.let { line.take(spaces + it.length) } ?: ""
    }
}
