// Stand-in for the glok toolkit: a scene, and the stage (a Swing window) that shows it.
package uk.co.ixrerix.glok.scene

import java.awt.*
import java.awt.event.*
import javax.swing.*
import uk.co.ixrerix.glok.event.Event
import uk.co.ixrerix.glok.property.boilerplate.*
import uk.co.ixrerix.glok.property.property
import uk.co.ixrerix.glok.theme.Tantalum

internal fun sceneOf(c: Component): Scene? = generateSequence(c) { it.parent }
    .firstNotNullOfOrNull { (it as? JComponent)?.getClientProperty(Scene::class.java) as? Scene }

/**
 * Every Swing component of the scene takes the colours of the theme's "root" rule: when the theme
 * changes, and when the component is added. A node with style classes then takes the padding,
 * border, font and text colour of their rules.
 */
class Scene(val root: Node) {
    var stage: Stage? = null
    val themeProperty by themeProperty(Tantalum.theme)
    var theme by themeProperty

    init {
        root.peer.putClientProperty(Scene::class.java, this)
        themeProperty.addListener {
            style(root.peer)
            styleClasses(root)
            root.peer.revalidate()
            root.peer.repaint()
        }
    }

    private fun style(c: Component) {
        val rule = theme.find("root") ?: return
        (rule["background"] as? Color)?.let { c.background = it.toAwt() }
        (rule["textColor"] as? Color)?.let { c.foreground = it.toAwt() }
        c.invalidate()
        if (c is Container) c.components.forEach { style(it) }
    }

    internal fun styleClasses(node: Node) {
        for (rule in node.styles.map { theme.find(it).orEmpty() + theme.find(".$it").orEmpty() }) {
            val padding = rule["padding"] as? Int ?: 0
            val line = rule["plainBorder"] as? Color
            if ("padding" in rule || line != null) node.peer.border = BorderFactory.createCompoundBorder(
                line?.let { BorderFactory.createLineBorder(it.toAwt(), rule["borderSize"] as? Int ?: 1) },
                BorderFactory.createEmptyBorder(padding, padding, padding, padding)
            )
            (rule["font"] as? Font)?.let { node.peer.font = it.awt }
            (rule["textColor"] as? Color)?.let { node.peer.foreground = it.toAwt() }
        }
        node.children.forEach { styleClasses(it) }
    }

    private companion object {
        init {
            Toolkit.getDefaultToolkit().addAWTEventListener({ e ->
                if (e.id == ContainerEvent.COMPONENT_ADDED) (e as ContainerEvent).child.let { sceneOf(it)?.style(it) }
            }, AWTEvent.CONTAINER_EVENT_MASK)
        }
    }
}

/** A window, whose close button closes it unless an [onCloseRequested] handler consumes the event. */
class Stage {
    val peer = JFrame().apply { defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE }
    val titleProperty by stringProperty("")
    var title by titleProperty
    val cursorProperty by property(StandardCursor.ARROW)
    var cursor by cursorProperty
    private val closeRequestedHandlers = mutableListOf<(Event) -> Unit>()
    private val closedHandlers = mutableListOf<() -> Unit>()

    var scene: Scene? = null
        set(value) {
            field?.stage = null
            field = value
            value?.stage = this
            peer.contentPane.removeAll()
            value?.let { peer.contentPane.add(it.root.peer) }
            peer.contentPane.revalidate()
        }

    var maximized: Boolean
        get() = peer.extendedState and JFrame.MAXIMIZED_BOTH == JFrame.MAXIMIZED_BOTH
        set(value) {
            peer.extendedState = if (value) peer.extendedState or JFrame.MAXIMIZED_BOTH
            else peer.extendedState and JFrame.MAXIMIZED_BOTH.inv()
        }

    /** Of the scene, not of the frame. */
    val width: Float get() = peer.contentPane.width.toFloat()
    val height: Float get() = peer.contentPane.height.toFloat()

    init {
        titleProperty.addListener { peer.title = title }
        cursorProperty.addListener { peer.cursor = cursor.awtCursor() }
        peer.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                val event = Event()
                closeRequestedHandlers.toList().forEach { it(event) }
                if (!event.isConsumed) close()
            }
        })
    }

    /** Sizes the window so that its scene is [width] by [height]. */
    fun resize(width: Float, height: Float) {
        peer.contentPane.preferredSize = Dimension(width.toInt(), height.toInt())
        peer.pack()
    }

    fun show() {
        scene?.run { styleClasses(root) }
        if (!peer.isDisplayable) peer.pack()
        peer.isVisible = true
    }

    /** Runs the [onClosed] handlers (once), then disposes of the window. */
    fun close() {
        if (peer.isDisplayable) closedHandlers.toList().forEach { it() }
        peer.dispose()
    }

    fun onCloseRequested(handler: (Event) -> Unit) {
        closeRequestedHandlers.add(handler)
    }

    fun onClosed(handler: () -> Unit) {
        closedHandlers.add(handler)
    }
}
