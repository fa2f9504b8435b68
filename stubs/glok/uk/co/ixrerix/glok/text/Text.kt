// Stand-in for the glok toolkit: the styled text document, its highlights and indentation.
package uk.co.ixrerix.glok.text

import uk.co.ixrerix.glok.control.TextPosition
import uk.co.ixrerix.glok.history.Change
import uk.co.ixrerix.glok.history.History

/**
 * What a [StyledTextDocument.replace] did: the text from [from] to [oldEnd] became the text from
 * [from] to [newEnd].
 */
class TextEdit(val from: TextPosition, val oldEnd: TextPosition, val newEnd: TextPosition, val oldText: String, val newText: String)

class StyledTextDocument(text: String) {
    private val mutableLines = text.split("\n").toMutableList()
    val lines: List<String> get() = mutableLines
    val text get() = mutableLines.joinToString("\n")
    val ranges = mutableListOf<HighlightRange>()
    val history = History()
    private val listeners = mutableListOf<(TextEdit) -> Unit>()

    fun addListener(listener: (TextEdit) -> Unit) = listener.also { listeners.add(it) }

    fun textBetween(from: TextPosition, to: TextPosition): String =
        if (from.row == to.row) {
            mutableLines[from.row].substring(from.column, to.column)
        } else {
            (listOf(mutableLines[from.row].substring(from.column)) + mutableLines.subList(from.row + 1, to.row) +
                mutableLines[to.row].substring(0, to.column)).joinToString("\n")
        }

    /**
     * The one plain edit: it is not recorded in [history]. Listeners are told afterwards.
     */
    fun replace(from: TextPosition, to: TextPosition, text: String) {
        val oldText = textBetween(from, to)
        val before = mutableLines[from.row].substring(0, from.column)
        val after = mutableLines[to.row].substring(to.column)
        val newLines = (before + text + after).split("\n")
        for (i in from.row..to.row) mutableLines.removeAt(from.row)
        mutableLines.addAll(from.row, newLines)
        val newEnd = TextPosition(from.row + newLines.size - 1, newLines.last().length - after.length)
        val edit = TextEdit(from, to, newEnd, oldText, text)
        for (listener in listeners.toList()) listener(edit)
    }
}

/**
 * A recorded edit, such as one that the user types.
 */
class ReplaceText(val document: StyledTextDocument, val from: TextPosition, val oldText: String, val newText: String) : Change {
    private fun end(text: String): TextPosition {
        val lines = text.split("\n")
        return if (lines.size == 1) TextPosition(from.row, from.column + text.length)
        else TextPosition(from.row + lines.size - 1, lines.last().length)
    }

    override fun redo() = document.replace(from, end(oldText), newText)
    override fun undo() = document.replace(from, end(newText), oldText)
}

open class Highlight

/**
 * Drawn with the colours that the scene's theme gives [selector].
 */
class ThemedHighlight(val selector: String) : Highlight()

class HighlightRange(val from: TextPosition, val to: TextPosition, val highlight: Highlight, val owner: Any?)

/**
 * [text] is what one press of Tab inserts.
 */
class Indentation(val text: String) {
    companion object {
        var defaultIndentation = spacesIndentation(4, true)
        fun tabIndentation(columns: Int) = Indentation("\t")
        fun spacesIndentation(columns: Int, behaveLikeTabs: Boolean) = Indentation(" ".repeat(columns))
    }
}
