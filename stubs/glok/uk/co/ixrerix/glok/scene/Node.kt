// Stand-in for the glok toolkit: the base of every node, which delivers mouse events to its handlers.
package uk.co.ixrerix.glok.scene

import java.awt.*
import java.awt.AWTEvent.*
import java.awt.event.KeyEvent.KEY_PRESSED
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent.*
import javax.swing.*
import uk.co.ixrerix.glok.event.HandlerCombination
import uk.co.ixrerix.glok.event.HandlerCombination.AFTER
import uk.co.ixrerix.glok.event.MouseEvent
import uk.co.ixrerix.glok.property.boilerplate.booleanProperty

/**
 * A part of a scene, shown by its Swing [peer]. A mouse event goes to the handlers of the nodes
 * around the component that Swing picks, innermost first, until one consumes it.
 */
abstract class Node {
    abstract val peer: JComponent
    var parent: Node? = null
    open val children: List<Node> get() = emptyList()
    val scene: Scene? get() = sceneOf(peer)
    val sceneX: Float get() = toScene(peer, 0, 0).x.toFloat()
    val sceneY: Float get() = toScene(peer, 0, 0).y.toFloat()
    val visibleProperty by booleanProperty(true)
    var visible by visibleProperty

    /** Style classes; the scene draws the padding, border, font and text colour of their rules. */
    val styles = mutableSetOf<String>()
    private val handlers = mutableMapOf<Int, MutableList<Pair<HandlerCombination, (MouseEvent) -> Unit>>>()
    private var hovered = false

    init {
        visibleProperty.addListener {
            peer.isVisible = visible
            peer.parent?.revalidate()
        }
    }

    fun requestFocus() {
        peer.isFocusable = true
        peer.requestFocusInWindow()
    }

    /** Repaints from the outermost Swing ancestor, so that every [drawChildren] above this node runs. */
    open fun requestRedraw() {
        val top = generateSequence<Component>(peer) { it.parent }.filterIsInstance<JComponent>().last()
        top.repaint(SwingUtilities.convertRectangle(peer, Rectangle(peer.size), top))
    }

    open fun drawChildren() {}

    fun onMousePressed(c: HandlerCombination = AFTER, handler: (MouseEvent) -> Unit) = on(MOUSE_PRESSED, c, handler)
    fun onMouseReleased(c: HandlerCombination = AFTER, handler: (MouseEvent) -> Unit) = on(MOUSE_RELEASED, c, handler)
    fun onMouseClicked(c: HandlerCombination = AFTER, handler: (MouseEvent) -> Unit) = on(MOUSE_CLICKED, c, handler)
    fun onMouseDragged(c: HandlerCombination = AFTER, handler: (MouseEvent) -> Unit) = on(MOUSE_DRAGGED, c, handler)
    fun onMouseMoved(c: HandlerCombination = AFTER, handler: (MouseEvent) -> Unit) = on(MOUSE_MOVED, c, handler)
    fun onMouseEntered(c: HandlerCombination = AFTER, handler: (MouseEvent) -> Unit) = on(MOUSE_ENTERED, c, handler)
    fun onMouseExited(c: HandlerCombination = AFTER, handler: (MouseEvent) -> Unit) = on(MOUSE_EXITED, c, handler)
    fun onPopupTrigger(c: HandlerCombination = AFTER, handler: (MouseEvent) -> Unit) = on(POPUP, c, handler)

    private fun on(id: Int, combination: HandlerCombination, handler: (MouseEvent) -> Unit) {
        if (handlers.isEmpty()) {
            peer.putClientProperty(Node::class.java, this)
            peer.addMouseListener(target)
            peer.addMouseMotionListener(target)
        }
        handlers.getOrPut(id) { mutableListOf() }.add(combination to handler)
    }

    private fun fire(id: Int, event: MouseEvent) {
        for ((_, handler) in handlers[id].orEmpty().sortedBy { it.first }) if (!event.isConsumed) handler(event)
    }

    private fun toScene(c: Component, x: Int, y: Int) = SwingUtilities.convertPoint(c, x, y, scene?.root?.peer ?: c)

    private companion object {
        const val POPUP = 0

        /** Listening makes a peer a target of mouse events, even when a Swing child listens too. */
        val target = object : MouseAdapter() {}

        /** After each press, release and key press, every window repaints: highlights do not tell when they change. */
        init {
            Toolkit.getDefaultToolkit().addAWTEventListener({ e ->
                if (e is java.awt.event.MouseEvent) dispatch(e)
                if (e.id == MOUSE_PRESSED || e.id == MOUSE_RELEASED || e.id == KEY_PRESSED) Window.getWindows().forEach { it.repaint() }
            }, MOUSE_EVENT_MASK or MOUSE_MOTION_EVENT_MASK or KEY_EVENT_MASK)
        }

        /** Entering and leaving follow the mouse over each node, as Swing tells only the innermost target. */
        fun dispatch(e: java.awt.event.MouseEvent) {
            val chain = generateSequence(e.component) { it.parent }
                .mapNotNull { (it as? JComponent)?.getClientProperty(Node::class.java) as? Node }.toList()
            if (chain.isEmpty()) return
            fun event() = chain[0].toScene(e.component, e.x, e.y).let { MouseEvent(it.x.toFloat(), it.y.toFloat(), e.isShiftDown, e.isControlDown) }
            for (node in chain) {
                val inside = node.peer.isShowing && node.peer.contains(SwingUtilities.convertPoint(e.component, e.point, node.peer))
                if (inside != node.hovered) {
                    node.hovered = inside
                    node.fire(if (inside) MOUSE_ENTERED else MOUSE_EXITED, event())
                }
            }
            val ids = when (e.id) {
                MOUSE_ENTERED, MOUSE_EXITED -> emptyList()
                MOUSE_PRESSED, MOUSE_RELEASED -> if (e.isPopupTrigger) listOf(POPUP, e.id) else listOf(e.id)
                else -> listOf(e.id)
            }
            for (id in ids) {
                val event = event()
                chain.forEach { it.fire(id, event) }
            }
        }
    }
}

/** A panel that runs its node's [Node.drawChildren] before it and its children paint. */
class NodePanel(private val node: Node, layout: LayoutManager? = null) : JPanel(layout) {
    override fun paint(g: Graphics) {
        node.drawChildren()
        super.paint(g)
    }
}
