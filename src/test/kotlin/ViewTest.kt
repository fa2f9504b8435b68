package uk.co.ixrerix.blokart

import java.awt.event.InputEvent.*
import javax.swing.JTextField
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Model jobs through DocumentView's mouse handling. */
class ViewTest : Base() {
    val sample = "x\n┌─┐ ╶──╴\n└─┘\ny"

    @Test fun box() {
        fresh(commands.MODE_BOX); drag(0, 1, 2, 6)
        // A drag from (0, 1) to (2, 6) draws a box covering those corners.
        check("\n\n\n\n\n", " ┌────┐\n │    │\n └────┘\n\n\n")
    }

    /** A line turns once; Shift flips its first turn; Ctrl while dragging adds a bend; a change after it undoes alone. */
    @Test fun line() {
        fresh(commands.MODE_LINE); drag(0, 0, 2, 4); drag(0, 6, 2, 10, modifiers = SHIFT_DOWN_MASK)
        // Ctrl adds bends at (0, 15) and (3, 15). Undo then reverts only the thickness change.
        drag(0, 12, 0, 15, 3, 15, 3, 18, modifiers = CTRL_DOWN_MASK); run(commands.CYCLE_LINE_THICKNESS, commands.EDIT_UNDO)
        check("╷     ╶───┐\n│         │\n└───╴     ╵\n\n\n", "╷     ╶───┐ ╶──┐\n│         │    │\n└───╴     ╵    │\n               └──╴\n\n")
    }

    /** A click adds a label, whose text the selection tool bar's field edits. */
    @Test fun label() {
        fresh(commands.MODE_LABEL); click(1, 2)
        // The "!" goes in at offset 3, after "New".
        onEventThread { find<JTextField> { it.isShowing }.document.insertString(3, "!", null) }
        check("\n  New\n\n\n\n", "\n  New!\n\n\n\n")
    }

    /** Dragging shapes past the diagram's top and bottom grows it. */
    @Test fun dragShape() {
        val moved = "x\n    ╶──╴\n┌─┐\n└─┘\ny"
        // The line is dragged above the first row and the box below the last, so the diagram grows
        // at both ends.
        open(sample); drag(1, 5, 0, 5); drag(3, 1, 4, 1)
        // This check covers only the second drag; the first is undone next.
        check(moved, "x\n    ╶──╴\n\n┌─┐\n└─┘\ny")
        run(commands.EDIT_UNDO, commands.EDIT_UNDO); assertEquals(sample, text)
    }

    /** Dragging a selected box's corner, then a selected line's end. */
    @Test fun dragPoints() {
        // The first click selects the box, so the drag moves its corner. The same holds for the
        // line's end.
        open(sample); click(1, 1); drag(2, 2, 2, 3); click(1, 5); drag(1, 7, 1, 9)
        check("x\n┌──┐╶──╴\n└──┘\ny", "x\n┌──┐╶────╴\n└──┘\ny")
    }

    @Test fun delete() {
        open(sample); click(1, 5); run(commands.EDIT_DELETE)
        check(sample, "x\n┌─┐\n└─┘\ny")
    }

    /** A rubber band selects the shapes inside it, which move together (past the top as when dragged). */
    @Test fun rubberBand() {
        val original = "x\n ┌─┐ ╶─╴ ab\n └─┘\ny"
        // The band ends at column 8, so "ab" at column 9 is not selected and does not move.
        open(original); drag(1, 0, 2, 8); run(commands.MOVE_RIGHT)
        check(original, "x\n  ┌─┐ ╶─╴ab\n  └─┘\ny")
        // Moving past the top adds a row above and moves every shape down. The selection then
        // lands back on its rows, while "ab" ends one row lower.
        run(commands.MOVE_UP); assertEquals("x\n  ┌─┐ ╶─╴\n  └─┘    ab\n\ny", text)
    }

    /** Thickness, rounding and line style change through the Edit menu; Reverse turns a line's marker round; Select All takes every shape. */
    @Test fun presentation() {
        open("┌┐ ╶──▶\n└┘"); click(0, 0); run(commands.TOGGLE_ROUNDED)
        click(0, 4); run(commands.CYCLE_LINE_THICKNESS, commands.CYCLE_LINE_STYLE, commands.EDIT_REVERSE_CONNECTION)
        assertEquals("╭╮ ◀╍╍╸\n╰╯", text)
        // Deleting every shape leaves the diagram's two rows blank.
        run(commands.SELECT_ALL, commands.EDIT_DELETE); assertEquals("\n", text)
    }
}
