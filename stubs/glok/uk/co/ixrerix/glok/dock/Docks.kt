// Stand-in for the glok toolkit: a harbour showing its content with its open docks beside it.
package uk.co.ixrerix.glok.dock

import java.awt.*
import javax.swing.*
import uk.co.ixrerix.glok.scene.Node

private fun replaceCenter(owner: Node, old: Node?, new: Node?) {
    old?.let { owner.peer.remove(it.peer) }
    new?.let {
        it.parent = owner
        owner.peer.add(it.peer, BorderLayout.CENTER)
    }
    owner.peer.revalidate()
}

/** Shows [content], with every visible dock of [dockFactory] on its right. */
class Harbour : Node() {
    private val side = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    override val peer = JPanel(BorderLayout()).apply { add(side, BorderLayout.EAST) }

    var content: Node? = null
        set(value) {
            replaceCenter(this, field, value)
            field = value
        }

    var dockFactory = MapDockFactory()
        set(value) {
            field = value
            side.removeAll()
            value.docks.forEach { side.add(it.peer) }
            side.revalidate()
        }

    override val children get() = listOfNotNull(content) + dockFactory.docks
}

/** A titled panel beside a harbour's content, hidden at first: [visibleProperty] opens and closes it. */
abstract class Dock(val harbour: Harbour) : Node() {
    private val titleLabel = JLabel().apply { border = BorderFactory.createEmptyBorder(2, 4, 2, 4) }
    override val peer = JPanel(BorderLayout()).apply {
        preferredSize = Dimension(280, 0)
        border = BorderFactory.createEtchedBorder()
        add(titleLabel, BorderLayout.NORTH)
    }

    var title by titleLabel::text

    var content: Node? = null
        set(value) {
            replaceCenter(this, field, value)
            field = value
        }

    override val children get() = listOfNotNull(content)

    init {
        parent = harbour
        visible = false
    }
}

class MapDockFactory(vararg docks: Dock) {
    val docks = docks.toMutableList()

    fun <D : Dock> add(dock: D): D = dock.also { docks.add(it) }
}
