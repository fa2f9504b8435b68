package uk.co.ixrerix.blokart

import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent as ME
import java.io.File
import javax.swing.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.extension.*
import uk.co.ixrerix.glok.action.Action
import uk.co.ixrerix.glok.control.*
import uk.co.ixrerix.glok.scene.Stage

class Prefs : BeforeAllCallback {
    override fun beforeAll(c: ExtensionContext) {
        System.setProperty("blokart.preferences", "blokart-test")
        c.root.getStore(ExtensionContext.Namespace.GLOBAL)
            .getOrComputeIfAbsent("p") { AutoCloseable { BlokartApp.preferences().run { flush(); removeNode() } } }
    }
}

@ExtendWith(Prefs::class)
abstract class Base

fun <T> ui(f: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return f()
    var r: Result<T>? = null
    SwingUtilities.invokeAndWait { r = runCatching(f) }
    return r!!.getOrThrow()
}

val gui by lazy { ui { GUI(Stage()) } }
val cmd get() = gui.commands
val tab get() = gui.state.currentTab!!
val view get() = tab.documentView
val text get() = ui { view.document.textDocument.text }
fun rows() = view.document.diagrams.map { it.fromRow to it.toRow }

fun Component.all(): Sequence<Component> = sequenceOf(this) +
    (if (this is JMenu) menuComponents else (this as? Container)?.components ?: arrayOf()).asSequence().flatMap { it.all() }

inline fun <reified T> find(root: Component = gui.stage.peer, crossinline p: (T) -> Boolean) =
    ui { root.all().filterIsInstance<T>().first(p) }

fun run(vararg a: Action) = a.forEach { x -> ui { find<JMenuItem> { it.text == x.text }.doClick(0) } }

/** A new document with a diagram of 5 rows. */
fun fresh(mode: Action) = run(cmd.FILE_NEW, cmd.INSERT_DIAGRAM, mode)

fun open(s: String) = File.createTempFile("bka", ".txt").apply { writeText(s); deleteOnExit(); ui { gui.openFile(this) } }

/** Checks [after], then Undo gives [before], Redo [after]. */
fun check(before: String, after: String) {
    assertEquals(after, text); run(cmd.EDIT_UNDO); assertEquals(before, text); run(cmd.EDIT_REDO); assertEquals(after, text)
}

/** A mouse event at the centre of cell [r], [c]. */
fun mouse(id: Int, r: Int, c: Int, mods: Int = 0) = ui {
    val ta = view.textArea
    val reg = ((ta.children[0] as ScrollPane).content as HBox).children[1] as Region
    val x = reg.surroundLeft() + (c + .5f) * ta.font.fixedWidth
    val y = reg.surroundTop() + (r + .5f) * ta.font.height * ta.lineHeight
    reg.peer.dispatchEvent(ME(reg.peer, id, 0, mods, x.toInt(), y.toInt(), 1, false, 1))
}

/** [mods] are held but at the first drag. */
fun drag(r: Int, c: Int, vararg to: Int, mods: Int = 0) {
    mouse(ME.MOUSE_PRESSED, r, c, mods)
    for (i in to.indices step 2) mouse(ME.MOUSE_DRAGGED, to[i], to[i + 1], if (i == 0) 0 else mods)
    mouse(ME.MOUSE_RELEASED, to[to.size - 2], to.last(), mods)
}

fun click(r: Int, c: Int) = listOf(ME.MOUSE_PRESSED, ME.MOUSE_RELEASED, ME.MOUSE_CLICKED).forEach { mouse(it, r, c) }
