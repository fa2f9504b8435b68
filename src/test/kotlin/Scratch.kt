package uk.co.ixrerix.blokart
import org.junit.jupiter.api.Test
import java.awt.event.InputEvent.*
import uk.co.ixrerix.glok.control.*
class ScratchTest : Base() {
    fun p() = println("[" + text + "]")
    @Test fun s() {
        val c = gui.commands
        fresh(c.MODE_LINE)
        drag(0, 0, 2, 4); drag(0, 6, 2, 10, mods = SHIFT_DOWN_MASK); drag(0, 12, 0, 15, 3, 15, 3, 18, mods = CTRL_DOWN_MASK)
        p(); run(c.EDIT_UNDO); p(); run(c.EDIT_REDO); p()
        fresh(c.MODE_LABEL)
        click(1, 2); p()
        ui { find<javax.swing.JTextField>().document.insertString(3, "!", null) }; p()
        run(c.EDIT_UNDO); p(); run(c.EDIT_REDO); p()
        val s = "x\n┌─┐ ╶──╴\n└─┘\ny"
        open(s); println(tab.text + " / " + gui.stage.title)
        drag(1, 1, 2, 1); p(); run(c.EDIT_UNDO); p(); run(c.EDIT_REDO); p()
        open(s); click(1, 1); drag(2, 2, 2, 3); p(); click(1, 5); drag(1, 7, 1, 9); p(); run(c.EDIT_UNDO); p(); run(c.EDIT_UNDO); p()
        open(s); click(1, 5); run(c.EDIT_DELETE); p(); run(c.EDIT_UNDO); p()
        open("x\n ┌─┐ ╶─╴ ab\n └─┘\ny"); drag(1, 0, 2, 8); run(c.MOVE_RIGHT); p(); run(c.EDIT_UNDO); p()
        mouse(java.awt.event.MouseEvent.MOUSE_MOVED, 2, 3); println(find<javax.swing.JLabel> { it.text.startsWith("Row") }.text)
    }
}
