/*
 * Test support for driving one shared GUI through Swing. It finds components by walking the Swing
 * tree from the stage, clicks menu items whose text matches an action's text, opens temporary
 * files and sends synthetic mouse events at cell centres. Every call into the GUI goes through
 * onEventThread, so tests run on their own thread while the work happens on the event dispatch
 * thread. Preferences go to a separate test node, which is removed once the whole run ends.
 */
package uk.co.ixrerix.blokart

import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.extension.*
import uk.co.ixrerix.glok.action.Action
import uk.co.ixrerix.glok.control.*
import uk.co.ixrerix.glok.scene.Stage

/**
 * The root store keeps one AutoCloseable for the whole run, and JUnit closes it when the root
 * context closes, which flushes and removes the test preferences node. getOrComputeIfAbsent
 * registers it once, even though each test class calls beforeAll.
 */
class TestPreferences : BeforeAllCallback {
    override fun beforeAll(context: ExtensionContext) {
        System.setProperty("blokart.preferences", "blokart-test")
        context.root.getStore(ExtensionContext.Namespace.GLOBAL)
            .getOrComputeIfAbsent("preferences") { AutoCloseable { BlokartApp.preferences().run { flush(); removeNode() } } }
    }
}

@ExtendWith(TestPreferences::class)
abstract class Base

/**
 * Runs directly when already on the event thread, because invokeAndWait throws when called from
 * that thread. Otherwise runCatching captures any exception, and getOrThrow rethrows it on the
 * caller's thread instead of letting it arrive wrapped.
 */
fun <T> onEventThread(block: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return block()
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

/**
 * The GUI is created once, on first use, and shared by all tests, so a test sees the tabs left
 * open by earlier ones.
 */
val gui by lazy { onEventThread { GUI(Stage()) } }
val commands get() = gui.commands
val tab get() = gui.state.currentTab!!
val view get() = tab.documentView
val text get() = onEventThread { view.document.textDocument.text }
fun rows() = view.document.diagrams.map { it.fromRow to it.toRow }

/**
 * A JMenu's items are not in its components, so menuComponents is walked instead, which lets find
 * reach menu items.
 */
fun Component.all(): Sequence<Component> = sequenceOf(this) +
    (if (this is JMenu) menuComponents else (this as? Container)?.components ?: arrayOf()).asSequence().flatMap { it.all() }

/**
 * first throws NoSuchElementException when no component matches.
 */
inline fun <reified T> find(root: Component = gui.stage.peer, crossinline predicate: (T) -> Boolean) =
    onEventThread { root.all().filterIsInstance<T>().first(predicate) }

fun run(vararg actions: Action) = actions.forEach { action -> onEventThread { find<JMenuItem> { it.text == action.text }.doClick(0) } }

/** A new document with a diagram of 5 rows. */
fun fresh(mode: Action) = run(commands.FILE_NEW, commands.INSERT_DIAGRAM, mode)

/**
 * The temporary file is deleted when the JVM exits.
 */
fun open(content: String) = File.createTempFile("bka", ".txt").apply { writeText(content); deleteOnExit(); onEventThread { gui.openFile(this) } }

/** Checks [after], then Undo gives [before], Redo [after]. */
fun check(before: String, after: String) {
    assertEquals(after, text); run(commands.EDIT_UNDO); assertEquals(before, text); run(commands.EDIT_REDO); assertEquals(after, text)
}

/** A mouse event at the centre of cell [row], [column]. */
fun mouse(eventId: Int, row: Int, column: Int, modifiers: Int = 0) = onEventThread {
    val area = view.textArea
    val region = ((area.children[0] as ScrollPane).content as HBox).children[1] as Region
    // For column 2, x is the left inset plus 2.5 times the fixed character width.
    val left = region.surroundLeft() + (column + .5f) * area.font.fixedWidth
    val top = region.surroundTop() + (row + .5f) * area.font.height * area.lineHeight
    region.peer.dispatchEvent(MouseEvent(region.peer, eventId, 0, modifiers, left.toInt(), top.toInt(), 1, false, 1))
}

/** Drags through the rows and columns of [path]; [modifiers] are held but at the first drag. */
fun drag(row: Int, column: Int, vararg path: Int, modifiers: Int = 0) {
    mouse(MouseEvent.MOUSE_PRESSED, row, column, modifiers)
    // Path needs at least one row and column pair, because the release is sent at the last pair.
    for (i in path.indices step 2) mouse(MouseEvent.MOUSE_DRAGGED, path[i], path[i + 1], if (i == 0) 0 else modifiers)
    mouse(MouseEvent.MOUSE_RELEASED, path[path.size - 2], path.last(), modifiers)
}

fun click(row: Int, column: Int) =
    listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED).forEach { mouse(it, row, column) }
