// Stand-in for the glok toolkit: a dock listing the scene's tree of nodes.
package uk.co.ixrerix.glok.dock.inspector

import javax.swing.*
import javax.swing.tree.*
import uk.co.ixrerix.glok.control.SwingNode
import uk.co.ixrerix.glok.dock.*
import uk.co.ixrerix.glok.scene.Node

/** Each node shows its class and style classes; the tree is rebuilt whenever the dock opens. */
class NodeInspectorDock(harbour: Harbour) : Dock(harbour) {
    private val tree = JTree()

    init {
        title = "Node Inspector"
        content = SwingNode(JScrollPane(tree))
        visibleProperty.addListener { if (visible) rebuild() }
    }

    private fun rebuild() {
        fun item(node: Node): DefaultMutableTreeNode = DefaultMutableTreeNode(
            node.javaClass.name.substringAfterLast('.') + node.styles.joinToString("") { " .$it" }
        ).apply { node.children.forEach { add(item(it)) } }
        tree.model = DefaultTreeModel(item(harbour.scene?.root ?: harbour))
        var row = 0
        while (row < tree.rowCount) tree.expandRow(row++)
    }
}
