package uk.co.ixrerix.blokart

import java.awt.event.KeyEvent as K
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import uk.co.ixrerix.blokart.model.Document

class DocumentTest : Base() {
    /** Opening finds diagrams (one in comments) and their shapes, which draw the same text. Insert Diagram goes above one. */
    @Test fun roundTrip() {
        val t = """Intro text
 ╭─────╮      ┏━━━━┓  ▓▓▓
 │ one ├──▶───┨ two┃  ▓▓▓
 ╰──┬──╯      ┗━━━━┛
    ┆      ◆
 ╶──┼──────┘   ╔══╗
    ▼          ╚══╝ the end
between
// ┌┐ x ╷
// └┘   ⬤"""
        val doc = Document(t); val d = doc.diagrams
        assertEquals(listOf(1 to 6, 8 to 9), d.map { it.fromRow to it.toRow })
        assertEquals(listOf(4, 3, 3, 1, 1, 1), d.flatMap { it.allShapes.map { it.size } })
        d.forEach { it.invalidate(); it.ensureUpdated(doc.textDocument) }
        assertEquals(t, doc.textDocument.text)
        doc.insertDiagram(2); assertEquals(listOf(1, 6, 13), d.map { it.fromRow })
    }

    /** Typing is refused inside a diagram. Enter above a diagram, plain text before and after it, and Insert Diagram move the diagrams below. */
    @Test fun structure() {
        val t = "a\n┌┐\n└┘\nb"
        val u = "a\n\n\n┌┐\n└┘\n\nb"
        fun key(code: Int, c: Char, id: Int = K.KEY_PRESSED) = ui { view.textArea.peer.let { it.dispatchEvent(K(it, id, 0, 0, code, c)) } }
        open(t); click(0, 9); key(K.VK_DOWN, K.CHAR_UNDEFINED); key(0, 'x', K.KEY_TYPED); key(K.VK_UP, K.CHAR_UNDEFINED)
        assertEquals(t, text); key(K.VK_ENTER, '\n')
        check(t, "a\n\n┌┐\n└┘\nb")
        click(2, 0); run(cmd.INSERT_PLAIN_BEFORE)
        click(3, 0); run(cmd.INSERT_PLAIN_AFTER)
        click(0, 0); run(cmd.INSERT_DIAGRAM); assertEquals(listOf(0 to 4, 8 to 9), rows())
        check(u, "\n\n\n\n\n$u")
    }

    /** Plain text → Diagram reads the selected rows; on a selected shape it turns the diagram back into text. */
    @Test fun convert() {
        val t = "a\n// hello  \nb"
        open(t); drag(1, 0, 1, 3); run(cmd.PLAIN_TO_DIAGRAM)
        check(t, "a\n// hello\nb")
        assertEquals("hello", view.document.diagrams[0].labels[0].text)
        click(1, 3); run(cmd.PLAIN_TO_DIAGRAM); assertEquals(listOf<Any>(), rows())
        run(cmd.EDIT_UNDO); assertEquals(listOf(1 to 1), rows())
        run(cmd.EDIT_REDO); assertEquals(listOf<Any>(), rows())
    }
}
