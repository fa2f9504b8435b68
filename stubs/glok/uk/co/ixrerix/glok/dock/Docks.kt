// Stand-in for the glok toolkit: a harbour showing its content with its open docks beside it.
package uk.co.ixrerix.glok.dock

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import uk.co.ixrerix.glok.scene.Node

/** Shows [content], with every visible dock of [dockFactory] on its right. */
class Harbour : Node() {
    private val side = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    override val peer = JPanel(BorderLayout()).apply { add(side, BorderLayout.EAST) }

    var content: Node? = null
        set(value) {
            field?.let { peer.remove(it.peer) }
            field = value
            value?.let {
                it.parent = this
                peer.add(it.peer, BorderLayout.CENTER)
            }
            peer.revalidate()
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

    var title: String
        get() = titleLabel.text
        set(value) {
            titleLabel.text = value
        }

    var content: Node? = null
        set(value) {
            field?.let { peer.remove(it.peer) }
            field = value
            value?.let {
                it.parent = this
                peer.add(it.peer, BorderLayout.CENTER)
            }
            peer.revalidate()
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
