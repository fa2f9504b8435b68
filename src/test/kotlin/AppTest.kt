package uk.co.ixrerix.blokart

import java.awt.Window
import java.awt.event.MouseEvent.MOUSE_MOVED
import java.util.prefs.Preferences
import javax.swing.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import uk.co.ixrerix.glok.property.Property
import uk.co.ixrerix.glok.property.boilerplate.*
import uk.co.ixrerix.glok.scene.Color

class S(p: Preferences) : AbstractSettings(p) {
    val a by intProperty(1)
    val c by colorProperty(Color.get("#000"))
    val w by floatProperty(1f)
    override fun autoSaveIgnoredProperties() = setOf<Property<*>>(w)

    init { rememberDefaultValues(); autoSaveChanged() }
}

class AppTest : Base() {
    /** New, Open (titles), Save (trimming line ends unless the Settings dialog says no), Close Tab. */
    @Test fun files() {
        run(cmd.FILE_NEW); assertEquals("Blokart - New Document", gui.stage.title)
        val f = open("a  \nb ")
        assertEquals(f.name to "Blokart - ${f.name}", tab.text to gui.stage.title)
        run(cmd.FILE_SAVE); assertEquals("a\nb", f.readText())
        ui { SettingsDialog.show(gui.stage) }
        val trim = find<JCheckBox>(Window.getWindows().first { (it as? JFrame)?.title == "Settings" }) { it.text == "Trim the ends of lines" }
        ui { trim.doClick() }
        val key = BlokartApp.preferences().get("trimEndsOfLinesProperty", null)
        run(cmd.FILE_SAVE); ui { trim.doClick() }
        assertEquals("false" to "a  \nb ", key to f.readText())
        run(cmd.FILE_CLOSE_TAB); assertNotEquals(f.name, tab.text)
    }

    /** File > Open Recent lists an opened file, and opens it again. */
    @Test fun openRecent() {
        val f = open("r"); run(cmd.FILE_CLOSE_TAB)
        ui { find<JMenuItem> { it.text == f.path }.doClick(0) }
        assertEquals(f.name, tab.text)
    }

    /** Changes save at once (a default removes its key), ignored ones by save(); all load again. */
    @Test fun settings() {
        val p = BlokartApp.preferences().node("s"); val k = Color.get("#1234")
        val s = S(p).apply { a.value = 2; c.value = k; w.value = 3f }
        assertEquals("[a, c]", p.keys().sorted().toString())
        s.save()
        S(p).apply { assertEquals(listOf<Any>(2, k, 3f), listOf(a.value, c.value, w.value)); a.value = 1 }
        assertEquals("[c, w]", p.keys().sorted().toString())
    }

    /** The selection tool bar's fill and marker choices change the selected shape. */
    @Test fun selectionBar() {
        open("┌─┐\n└─┘ ╶──╴"); click(0, 1)
        ui { find<JButton> { it.text == "▒" }.doClick() }
        click(1, 5)
        ui { find<JComboBox<*>> { it.toolTipText == "Start Marker" }.selectedIndex = 1 }
        assertEquals("▒▒▒\n▒▒▒ ◀──╴", text)
    }

    @Test fun statusBar() {
        open("x\n┌┐\n└┘"); mouse(MOUSE_MOVED, 2, 3)
        assertEquals("Row 1, Column 3", find<JLabel> { it.text.startsWith("Row") }.text)
    }

    /** A character map button inserts its character at the caret. */
    @Test fun characterMap() {
        open("ab"); run(cmd.VIEW_CHARACTER_MAP); click(0, 9)
        ui { find<JButton> { it.text == "£" && it.isShowing }.doClick() }
        assertEquals("ab£", text)
    }
}
