package uk.co.ixrerix.blokart

import java.awt.event.KeyEvent
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import uk.co.ixrerix.blokart.model.Document

class DocumentTest : Base() {
    /** Opening finds diagrams (one in comments) and their shapes, which draw the same text. Insert Diagram goes above one. */
    @Test fun roundTrip() {
        val source = """Intro text
 ╭─────╮      ┏━━━━┓  ▓▓▓
 │ one ├──▶───┨ two┃  ▓▓▓
 ╰──┬──╯      ┗━━━━┛
    ┆      ◆
 ╶──┼──────┘   ╔══╗
    ▼          ╚══╝ the end
between
// ┌┐ x ╷
// └┘   ⬤"""
        val doc = Document(source); val diagrams = doc.diagrams
        // The commented diagram is found on rows 8 to 9 even with its "// " prefix.
        assertEquals(listOf(1 to 6, 8 to 9), diagrams.map { it.fromRow to it.toRow })
        assertEquals(listOf(4, 3, 3, 1, 1, 1), diagrams.flatMap { it.allShapes.map { it.size } })
        // Redrawing every diagram from its shapes must give back the source exactly.
        diagrams.forEach { it.invalidate(); it.ensureUpdated(doc.textDocument) }
        assertEquals(source, doc.textDocument.text)
        // The new diagram takes the 5 rows above the first one. The diagrams below move by 5, from
        // 1 to 6 and from 8 to 13.
        doc.insertDiagram(2); assertEquals(listOf(1, 6, 13), diagrams.map { it.fromRow })
    }

    /** Typing is refused inside a diagram, and Backspace and Delete beside it. Enter above a diagram, plain text before and after it, and Insert Diagram move the diagrams below. */
    @Test fun structure() {
        val original = "a\n┌┐\n└┘\nb"
        val spaced = "a\n\n\n┌┐\n└┘\n\nb"
        fun key(code: Int, char: Char, eventId: Int = KeyEvent.KEY_PRESSED) =
            onEventThread { view.textArea.peer.let { it.dispatchEvent(KeyEvent(it, eventId, 0, 0, code, char)) } }
        // Backspace at the start of the row after the diagram, and Delete past the end of the row
        // before it, are both refused.
        open(original); click(3, 0); key(KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED); key(KeyEvent.VK_BACK_SPACE, '\b'); click(0, 9); key(KeyEvent.VK_DELETE, '\u007f')
        // Typing on a diagram row is refused.
        key(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED); key(0, 'x', KeyEvent.KEY_TYPED)
        key(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED)
        // Enter at the end of row 0 adds a row above the diagram, moving it down.
        assertEquals(original, text); key(KeyEvent.VK_ENTER, '\n')
        check(original, "a\n\n┌┐\n└┘\nb")
        click(2, 0); run(commands.INSERT_PLAIN_BEFORE)
        click(3, 0); run(commands.INSERT_PLAIN_AFTER)
        // The new diagram fills rows 0 to 4 and is left unchanged by typing. The old one moves to
        // 8 to 9.
        click(0, 0); run(commands.INSERT_DIAGRAM); key(0, 'x', KeyEvent.KEY_TYPED); assertEquals(listOf(0 to 4, 8 to 9), rows())
        check(spaced, "\n\n\n\n\n$spaced")
    }

    /** Dragging over text selects it; Plain text → Diagram reads the selected rows; on a selected shape it turns the diagram back into text. */
    @Test fun convert() {
        val original = "a\n// hello  \nb"
        // Only the selected row becomes the diagram, so the selection must not be empty.
        open(original); drag(1, 0, 1, 3); assertNotEquals(view.textArea.anchorPosition, view.textArea.caretPosition); run(commands.PLAIN_TO_DIAGRAM)
        // The trailing spaces go, but the "// " prefix stays.
        check(original, "a\n// hello\nb")
        assertEquals("hello", view.document.diagrams[0].labels[0].text)
        // Clicking the label selects a shape, so the same command now turns the diagram back into
        // text.
        click(1, 3); run(commands.PLAIN_TO_DIAGRAM); assertEquals(listOf<Any>(), rows())
        run(commands.EDIT_UNDO); assertEquals(listOf(1 to 1), rows())
        run(commands.EDIT_REDO); assertEquals(listOf<Any>(), rows())
    }
}
