// Stand-in for the glok toolkit: regions, and the containers that lay out other nodes.
package uk.co.ixrerix.glok.control

import java.awt.*
import javax.swing.*
import kotlin.properties.Delegates
import uk.co.ixrerix.glok.scene.Node
import uk.co.ixrerix.glok.scene.NodePanel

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

/** Lays the children out one after another at their preferred lengths, stretched across. */
private class StackLayout(private val horizontal: Boolean) : LayoutManager {
    override fun addLayoutComponent(name: String?, comp: Component?) {}
    override fun removeLayoutComponent(comp: Component?) {}
    override fun minimumLayoutSize(parent: Container) = Dimension()
    override fun preferredLayoutSize(parent: Container): Dimension {
        val sizes = parent.components.filter { it.isVisible }.map { it.preferredSize }
        val i = parent.insets
        val along = sizes.sumOf { if (horizontal) it.width else it.height }
        val across = sizes.maxOfOrNull { if (horizontal) it.height else it.width } ?: 0
        return if (horizontal) Dimension(along + i.left + i.right, across + i.top + i.bottom)
        else Dimension(across + i.left + i.right, along + i.top + i.bottom)
    }

    override fun layoutContainer(parent: Container) {
        val i = parent.insets
        var at = if (horizontal) i.left else i.top
        for (c in parent.components.filter { it.isVisible }) {
            val size = c.preferredSize
            if (horizontal) c.setBounds(at, i.top, size.width, parent.height - i.top - i.bottom)
            else c.setBounds(i.left, at, parent.width - i.left - i.right, size.height)
            at += if (horizontal) size.width else size.height
        }
    }
}

class HBox : Pane() {
    override val peer = NodePanel(this, StackLayout(true))
}

class VBox : Pane() {
    override val peer = NodePanel(this, StackLayout(false))
}

class BorderPane : Region() {
    override val peer = NodePanel(this, BorderLayout())
    var top by slot(BorderLayout.NORTH)
    var bottom by slot(BorderLayout.SOUTH)
    var left by slot(BorderLayout.WEST)
    var right by slot(BorderLayout.EAST)
    var center by slot(BorderLayout.CENTER)
    override val children get() = listOfNotNull(top, left, center, right, bottom)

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

class ScrollPane(content: Node? = null) : Region() {
    override val peer = JScrollPane().apply { verticalScrollBar.unitIncrement = 16 }
    var content: Node? = null
        set(value) {
            field?.parent = null
            field = value
            value?.parent = this
            peer.setViewportView(value?.peer)
        }
    override val children get() = listOfNotNull(content)

    init {
        this.content = content
    }
}

/** Shows [inner] alone. */
open class WrappedNode<T : Node>(val inner: T) : Region() {
    override val peer: JComponent = NodePanel(this, BorderLayout()).apply { add(inner.peer) }
    override val children get() = listOf(inner)

    init {
        inner.parent = this
    }
}
