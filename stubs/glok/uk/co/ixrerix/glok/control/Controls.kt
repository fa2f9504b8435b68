// Stand-in for the glok toolkit: simple controls, menus and tool bars, each a node over a Swing component.
package uk.co.ixrerix.glok.control

import javax.swing.*
import javax.swing.event.*
import javax.swing.text.JTextComponent
import uk.co.ixrerix.glok.property.*
import uk.co.ixrerix.glok.scene.*

open class SwingNode<C : JComponent>(override val peer: C) : Node() {
    var tooltip by peer::toolTipText
}

/** A node whose children's peers are added to its own. */
open class SwingParent<C : JComponent>(peer: C) : SwingNode<C>(peer) {
    override val children = mutableListOf<Node>()

    operator fun Node.unaryPlus() {
        this@SwingParent.children.add(this)
        parent = this@SwingParent
        this@SwingParent.peer.add(peer)
        this@SwingParent.peer.revalidate()
    }

    fun clear() {
        children.clear()
        peer.removeAll()
    }
}

/**
 * Keeps [property] and a Swing component's state in step: [read] and [write] that state, [listen] registers a
 * callback for its changes. Changes made by [write] are not copied back.
 */
private fun <V> sync(property: Property<V>, read: () -> V, write: (V) -> Unit, listen: (() -> Unit) -> Unit) {
    var writing = false
    fun push() {
        if (read() != property.value) {
            writing = true
            try { write(property.value) } finally { writing = false }
        }
    }
    push()
    property.addListener { push() }
    listen { if (!writing) property.value = read() }
}

private fun syncText(property: Property<String>, c: JTextComponent) = sync(property, { c.text }, { c.text = it }) { f ->
    c.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = f()
        override fun removeUpdate(e: DocumentEvent) = f()
        override fun changedUpdate(e: DocumentEvent) = f()
    })
}

class Label(text: String = "") : SwingNode<JLabel>(JLabel(text)) {
    val textProperty = SimpleProperty(text)

    init {
        textProperty.addListener { peer.text = textProperty.value }
    }
}

/** Does not take the focus, so that the text area keeps it. */
class Button(text: String, onAction: () -> Unit) : SwingNode<JButton>(JButton(text)) {
    init {
        peer.isFocusable = false
        peer.addActionListener { onAction() }
    }
}

class MenuItem(text: String, onAction: () -> Unit) : SwingNode<JMenuItem>(JMenuItem(text)) {
    init {
        peer.addActionListener { onAction() }
    }
}

class TextField : SwingNode<JTextField>(JTextField(15)) {
    val textProperty = SimpleProperty("")

    init {
        peer.maximumSize = peer.preferredSize
        syncText(textProperty, peer)
    }
}

class TextArea(rows: Int) : SwingNode<JScrollPane>(JScrollPane(JTextArea(rows, 40))) {
    val textProperty = SimpleProperty("")

    init {
        syncText(textProperty, peer.viewport.view as JTextArea)
    }
}

class CheckBox(text: String) : SwingNode<JCheckBox>(JCheckBox(text)) {
    val selectedProperty = SimpleProperty(false)

    init {
        sync(selectedProperty, { peer.isSelected }, { peer.isSelected = it }) { f -> peer.addItemListener { f() } }
    }
}

class IntSpinner(min: Int, max: Int) : SwingNode<JSpinner>(JSpinner(SpinnerNumberModel(min, min, max, 1))) {
    val valueProperty = SimpleProperty(min)

    init {
        sync(valueProperty, { (peer.value as Number).toInt() }, { peer.value = it }) { f -> peer.addChangeListener { f() } }
    }
}

class FloatSpinner(min: Float, max: Float, step: Float) :
    SwingNode<JSpinner>(JSpinner(SpinnerNumberModel(min.toDouble(), min.toDouble(), max.toDouble(), step.toDouble()))) {
    val valueProperty = SimpleProperty(min)

    init {
        sync(valueProperty, { (peer.value as Number).toFloat() }, { peer.value = it.toDouble() }) { f -> peer.addChangeListener { f() } }
    }
}

/** A button showing the colour, which opens a colour chooser. */
class ColorPicker : SwingNode<JButton>(JButton()) {
    val colorProperty = SimpleProperty(Color.WHITE)

    init {
        fun show() {
            peer.text = colorProperty.value.toHex()
            peer.background = colorProperty.value.toAwt()
        }
        show()
        colorProperty.addListener { show() }
        peer.addActionListener {
            JColorChooser.showDialog(peer, "Colour", colorProperty.value.toAwt(), true)?.let { colorProperty.value = Color.fromAwt(it) }
        }
    }
}

/** Chooses one of [items], each shown as [text] gives it. */
class ChoiceBox<T>(items: List<T>, text: (T) -> String) :
    SwingNode<JComboBox<String>>(JComboBox(items.map(text).toTypedArray())) {
    val valueProperty = SimpleProperty(items.first())

    init {
        peer.isFocusable = false
        peer.maximumSize = peer.preferredSize
        sync(valueProperty, { items[peer.selectedIndex] }, { peer.selectedIndex = items.indexOf(it) }) { f -> peer.addActionListener { f() } }
    }
}

class MenuBar : SwingParent<JMenuBar>(JMenuBar())

class Menu(text: String) : SwingParent<JMenu>(JMenu(text)) {
    fun separator() = peer.addSeparator()
}

class ToolBar(vertical: Boolean = false) : SwingParent<JToolBar>(JToolBar(if (vertical) JToolBar.VERTICAL else JToolBar.HORIZONTAL)) {
    init {
        peer.isFloatable = false
    }

    fun separator() = peer.addSeparator()
}
