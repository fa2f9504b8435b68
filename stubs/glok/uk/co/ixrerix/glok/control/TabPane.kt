// Stand-in for the glok toolkit: tabs, and the tab pane (a JTabbedPane) that shows them.
package uk.co.ixrerix.glok.control

import java.awt.FlowLayout
import javax.swing.*
import uk.co.ixrerix.glok.property.boilerplate.stringProperty
import uk.co.ixrerix.glok.property.property
import uk.co.ixrerix.glok.scene.Node

open class Tab {
    val textProperty by stringProperty("")
    var text by textProperty
    internal var tabPane: TabPane? = null
    var content: Node? = null
        set(value) {
            field = value
            tabPane?.contentChanged(this)
        }

    fun requestClose() {
        tabPane?.tabs?.remove(this)
    }
}

/** Each tab's title follows its text, beside a button that closes it when [closeButtons]. */
class TabPane(private val closeButtons: Boolean = false) : Region() {
    override val peer = JTabbedPane()
    val tabs: MutableList<Tab> = SyncedList(::added, ::removed)
    val selection = Selection()
    override val children get() = tabs.mapNotNull { it.content }

    inner class Selection {
        val selectedItemProperty by property<Tab?>(null)
        var selectedItem by selectedItemProperty
    }

    init {
        peer.addChangeListener { selection.selectedItem = tabs.getOrNull(peer.selectedIndex) }
        selection.selectedItemProperty.addListener { peer.selectedIndex = tabs.indexOf(selection.selectedItem) }
    }

    private fun added(index: Int, tab: Tab) {
        tab.tabPane = this
        tab.content?.parent = this
        peer.insertTab(tab.text, null, tab.content?.peer ?: JPanel(), null, index)
        val label = JLabel(tab.text)
        tab.textProperty.addListener { label.text = tab.text }
        if (!closeButtons) return peer.setTabComponentAt(index, label)
        val close = JButton("×").apply {
            border = BorderFactory.createEmptyBorder(0, 6, 0, 0)
            addActionListener { tab.requestClose() }
        }
        peer.setTabComponentAt(index, JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { add(label); add(close) })
    }

    private fun removed(index: Int, tab: Tab) {
        tab.tabPane = null
        tab.content?.parent = null
        peer.removeTabAt(index)
        selection.selectedItem = tabs.getOrNull(peer.selectedIndex)
    }

    internal fun contentChanged(tab: Tab) {
        tab.content?.parent = this
        peer.setComponentAt(tabs.indexOf(tab), tab.content?.peer ?: JPanel())
    }
}
