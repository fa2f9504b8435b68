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

/**
 * The ignored property is left out of autosave, so it is stored only by save().
 */
class TestSettings(preferences: Preferences) : AbstractSettings(preferences) {
    val number by intProperty(1)
    val color by colorProperty(Color.get("#000"))
    val ignored by floatProperty(1f)
    override fun autoSaveIgnoredProperties() = setOf<Property<*>>(ignored)

    init { rememberDefaultValues(); autoSaveChanged() }
}

class AppTest : Base() {
    /** New, Open (titles), Save (trimming line ends unless the Settings dialog says no), Close Tab. */
    @Test fun files() {
        run(commands.FILE_NEW); assertEquals("Blokart - New Document", gui.stage.title)
        val file = open("a  \nb ")
        assertEquals(file.name to "Blokart - ${file.name}", tab.text to gui.stage.title)
        run(commands.FILE_SAVE); assertEquals("a\nb", file.readText())
        onEventThread { SettingsDialog.show(gui.stage) }
        // The dialog is found among all open windows by its title.
        val trim = find<JCheckBox>(Window.getWindows().first { (it as? JFrame)?.title == "Settings" }) { it.text == "Trim the ends of lines" }
        onEventThread { trim.doClick() }
        // Read while the box is unchecked, so the stored value should be "false".
        val key = BlokartApp.preferences().get("trimEndsOfLinesProperty", null)
        run(commands.FILE_SAVE); onEventThread { trim.doClick() }
        // With trimming off, the save keeps the trailing spaces.
        assertEquals("false" to "a  \nb ", key to file.readText())
        run(commands.FILE_CLOSE_TAB); assertNotEquals(file.name, tab.text)
    }

    /** File > Open Recent lists an opened file, and opens it again. */
    @Test fun openRecent() {
        val file = open("r"); run(commands.FILE_CLOSE_TAB)
        // Open Recent items show the file's path.
        onEventThread { find<JMenuItem> { it.text == file.path }.doClick(0) }
        assertEquals(file.name, tab.text)
    }

    /** Changes save at once (a default removes its key), ignored ones by save(); all load again. */
    @Test fun settings() {
        // This node lies under the test preferences that TestPreferences removes after the run.
        val node = BlokartApp.preferences().node("s"); val grey = Color.get("#1234")
        val settings = TestSettings(node).apply { number.value = 2; color.value = grey; ignored.value = 3f }
        // Ignored is not autosaved, so only the changed autosaved properties have keys.
        assertEquals("[color, number]", node.keys().sorted().toString())
        settings.save()
        // Setting number back to its default of 1 removes its key. Ignored now has a key through
        // save().
        TestSettings(node).apply { assertEquals(listOf<Any>(2, grey, 3f), listOf(number.value, color.value, ignored.value)); number.value = 1 }
        assertEquals("[color, ignored]", node.keys().sorted().toString())
    }

    /** The selection tool bar's fill and marker choices change the selected shape. */
    @Test fun selectionBar() {
        open("┌─┐\n└─┘ ╶──╴"); click(0, 1)
        onEventThread { find<JButton> { it.text == "▒" }.doClick() }
        // This click selects the line. The start marker choice then applies to it, giving ◀ in the
        // assertion.
        click(1, 5)
        onEventThread { find<JComboBox<*>> { it.toolTipText == "Start Marker" }.selectedIndex = 1 }
        assertEquals("▒▒▒\n▒▒▒ ◀──╴", text)
    }

    @Test fun statusBar() {
        open("x\n┌┐\n└┘"); mouse(MOUSE_MOVED, 2, 3)
        // The mouse is on document row 2, but the label says Row 1. The diagram starts at row 1.
        assertEquals("Row 1, Column 3", find<JLabel> { it.text.startsWith("Row") }.text)
    }

    /** A character map button inserts its character at the caret. */
    @Test fun characterMap() {
        // Column 9 is past the end of "ab", so the caret lands at the end of the row.
        open("ab"); run(commands.VIEW_CHARACTER_MAP); click(0, 9)
        // Only a showing button counts, so a hidden button with the same text is never clicked.
        onEventThread { find<JButton> { it.text == "£" && it.isShowing }.doClick() }
        assertEquals("ab£", text)
    }
}
