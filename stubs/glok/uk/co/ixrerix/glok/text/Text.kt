// Stand-in for the glok toolkit: the styled text document, its highlights and indentation.
package uk.co.ixrerix.glok.text

import uk.co.ixrerix.glok.control.TextPosition
import uk.co.ixrerix.glok.history.*

/** What a [StyledTextDocument.replace] did: the text from [from] to [oldEnd] became the text from [from] to [newEnd]. */
class TextEdit(val from: TextPosition, val oldEnd: TextPosition, val newEnd: TextPosition)

class StyledTextDocument(text: String) {
    private val mutableLines = text.split("\n").toMutableList()
    val lines: List<String> get() = mutableLines
    val text get() = mutableLines.joinToString("\n")
    val ranges = mutableListOf<HighlightRange>()
    val history = History()
    private val listeners = mutableListOf<(TextEdit) -> Unit>()

    fun addListener(listener: (TextEdit) -> Unit) = listener.also { listeners.add(it) }

    fun textBetween(from: TextPosition, to: TextPosition): String {
        val rows = mutableLines.subList(from.row, to.row + 1).joinToString("\n")
        return rows.substring(from.column, rows.length - mutableLines[to.row].length + to.column)
    }

    /** The one plain edit: it is not recorded in [history]. Listeners are told afterwards. */
    fun replace(from: TextPosition, to: TextPosition, text: String) {
        val before = mutableLines[from.row].substring(0, from.column)
        val after = mutableLines[to.row].substring(to.column)
        val newLines = (before + text + after).split("\n")
        for (i in from.row..to.row) mutableLines.removeAt(from.row)
        mutableLines.addAll(from.row, newLines)
        val newEnd = TextPosition(from.row + newLines.size - 1, newLines.last().length - after.length)
        val edit = TextEdit(from, to, newEnd)
        for (listener in listeners.toList()) listener(edit)
    }
}

/** A recorded edit, such as one that the user types. */
class ReplaceText(val document: StyledTextDocument, val from: TextPosition, val oldText: String, val newText: String) : Change {
    /** Where [text] ends once it is inserted at [from]. */
    internal fun end(text: String) = text.split("\n").let {
        TextPosition(from.row + it.size - 1, it.last().length + if (it.size == 1) from.column else 0)
    }

    override fun redo() = document.replace(from, end(oldText), newText)
    override fun undo() = document.replace(from, end(newText), oldText)
}

/** Drawn with the colours that the scene's theme gives [selector]. */
class ThemedHighlight(val selector: String)

class HighlightRange(val from: TextPosition, val to: TextPosition, val highlight: ThemedHighlight, val owner: Any?)

/** [text] is what one press of Tab inserts. */
class Indentation(val text: String, private val behaveLikeTabs: Boolean = false) {
    /** Where Backspace at [column] of [line] deletes back to: the last indent stop, over spaces that behave like tabs. */
    fun backspaceTo(line: String, column: Int): Int {
        val stop = (column - 1) / text.length * text.length
        return if (behaveLikeTabs && line.substring(stop, column).all { it == ' ' }) stop else column - 1
    }

    companion object {
        var defaultIndentation = spacesIndentation(4, true)
        fun tabIndentation(columns: Int) = Indentation("\t")
        fun spacesIndentation(columns: Int, behaveLikeTabs: Boolean) = Indentation(" ".repeat(columns), behaveLikeTabs)
    }
}
