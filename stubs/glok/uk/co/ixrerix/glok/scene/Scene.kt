// Stand-in for the glok toolkit: a scene, and the stage (a Swing window) that shows it.
package uk.co.ixrerix.glok.scene

import java.awt.AWTEvent
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.event.ContainerEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JFrame
import uk.co.ixrerix.glok.event.Event
import uk.co.ixrerix.glok.property.boilerplate.stringProperty
import uk.co.ixrerix.glok.property.boilerplate.themeProperty
import uk.co.ixrerix.glok.property.property
import uk.co.ixrerix.glok.theme.Tantalum

internal fun sceneOf(c: Component): Scene? = generateSequence(c) { it.parent }
    .firstNotNullOfOrNull { (it as? JComponent)?.getClientProperty(Scene::class.java) as? Scene }

/**
 * The theme's "root" colours are given to every Swing component of the scene: when the theme is
 * set or changes, and to each component added later.
 */
class Scene(root: Node) {
    var root: Node = root
        set(value) {
            field.peer.putClientProperty(Scene::class.java, null)
            field = value
            value.peer.putClientProperty(Scene::class.java, this)
            stage?.scene = this
        }
    var stage: Stage? = null
    val themeProperty by themeProperty(Tantalum.theme)
    var theme by themeProperty
    val width: Float get() = root.peer.width.toFloat()
    val height: Float get() = root.peer.height.toFloat()

    init {
        root.peer.putClientProperty(Scene::class.java, this)
        themeProperty.addListener {
            style(this.root.peer)
            this.root.peer.revalidate()
            this.root.peer.repaint()
        }
    }

    private fun style(c: Component) {
        val rule = theme.find("root") ?: return
        (rule["background"] as? Color)?.let { c.background = it.toAwt() }
        (rule["textColor"] as? Color)?.let { c.foreground = it.toAwt() }
        c.invalidate()
        if (c is Container) c.components.forEach { style(it) }
    }

    private companion object {
        init {
            Toolkit.getDefaultToolkit().addAWTEventListener({ e ->
                if (e.id == ContainerEvent.COMPONENT_ADDED) (e as ContainerEvent).child.let { sceneOf(it)?.style(it) }
            }, AWTEvent.CONTAINER_EVENT_MASK)
        }
    }
}

/**
 * A window. Its close button runs the [onCloseRequested] handlers, and closes it unless one of them
 * consumed the event.
 */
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

    /** The size of the scene, not of the window's frame. */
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
