// Stand-in for the glok toolkit: regions, and the containers that lay out other nodes.
package uk.co.ixrerix.glok.control

import java.awt.*
import javax.swing.*
import kotlin.properties.Delegates
import uk.co.ixrerix.glok.scene.*

abstract class Region : Node() {
    fun surroundLeft() = peer.insets.left.toFloat()
    fun surroundTop() = peer.insets.top.toFloat()
}

/** A list that tells its owner of each element added or removed, to keep a Swing peer in step. */
internal class SyncedList<T>(private val added: (Int, T) -> Unit, private val removed: (Int, T) -> Unit) : AbstractMutableList<T>() {
    private val items = mutableListOf<T>()
    override val size get() = items.size
    override fun get(index: Int) = items[index]
    override fun add(index: Int, element: T) {
        items.add(index, element)
        added(index, element)
    }

    override fun removeAt(index: Int) = items.removeAt(index).also { removed(index, it) }
    override fun set(index: Int, element: T) = removeAt(index).also { add(index, element) }
}

abstract class Pane : Region() {
    override val children: MutableList<Node> = SyncedList({ i, node ->
        node.parent = this
        peer.add(node.peer, i)
        peer.revalidate()
    }, { i, node ->
        node.parent = null
        peer.remove(i)
        peer.revalidate()
        peer.repaint()
    })

    operator fun Node.unaryPlus() {
        this@Pane.children.add(this)
    }
}

/** Lays the children out one after another at their preferred lengths, [spacing] apart, stretched across. */
private class StackLayout(private val horizontal: Boolean, private val spacing: () -> Int = { 0 }) : LayoutManager {
    override fun addLayoutComponent(name: String?, comp: Component?) {}
    override fun removeLayoutComponent(comp: Component?) {}
    override fun minimumLayoutSize(parent: Container) = Dimension()
    override fun preferredLayoutSize(parent: Container): Dimension {
        val sizes = parent.components.filter { it.isVisible }.map { it.preferredSize }
        val i = parent.insets
        val gaps = spacing() * (sizes.size - 1).coerceAtLeast(0)
        val width = if (horizontal) sizes.sumOf { it.width } + gaps else sizes.maxOfOrNull { it.width } ?: 0
        val height = if (horizontal) sizes.maxOfOrNull { it.height } ?: 0 else sizes.sumOf { it.height } + gaps
        return Dimension(width + i.left + i.right, height + i.top + i.bottom)
    }

    override fun layoutContainer(parent: Container) {
        val i = parent.insets
        var at = if (horizontal) i.left else i.top
        for (c in parent.components.filter { it.isVisible }) {
            val size = c.preferredSize
            if (horizontal) c.setBounds(at, i.top, size.width, parent.height - i.top - i.bottom)
            else c.setBounds(i.left, at, parent.width - i.left - i.right, size.height)
            at += (if (horizontal) size.width else size.height) + spacing()
        }
    }
}

class HBox : Pane() {
    var spacing = 0
    override val peer = NodePanel(this, StackLayout(true) { spacing })
}

class VBox : Pane() {
    override val peer = NodePanel(this, StackLayout(false))
}

class BorderPane : Region() {
    override val peer = NodePanel(this, BorderLayout())
    var top by slot(BorderLayout.NORTH)
    var bottom by slot(BorderLayout.SOUTH)
    var left by slot(BorderLayout.WEST)
    var center by slot(BorderLayout.CENTER)
    override val children get() = listOfNotNull(top, left, center, bottom)

    private fun slot(where: String) = Delegates.observable<Node?>(null) { _, old, new ->
        old?.let {
            it.parent = null
            peer.remove(it.peer)
        }
        new?.let {
            it.parent = this
            peer.add(it.peer, where)
        }
        peer.revalidate()
        peer.repaint()
    }
}

class ScrollPane(val content: Node) : Region() {
    override val peer = JScrollPane(content.peer).apply { verticalScrollBar.unitIncrement = 16 }
    override val children get() = listOf(content)

    init {
        content.parent = this
    }
}

open class WrappedNode<T : Node>(val inner: T) : Region() {
    override val peer: JComponent = NodePanel(this, BorderLayout()).apply { add(inner.peer) }
    override val children get() = listOf(inner)

    init {
        inner.parent = this
    }
}
