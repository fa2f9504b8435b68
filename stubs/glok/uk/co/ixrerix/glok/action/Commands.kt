// Stand-in for the glok toolkit: actions, their key combinations and icons, and the commands that run them.
package uk.co.ixrerix.glok.action

import java.awt.Image
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import javax.swing.AbstractAction
import javax.swing.Action as SwingAction
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JRadioButtonMenuItem
import javax.swing.JToggleButton
import javax.swing.KeyStroke
import uk.co.ixrerix.glok.control.SwingNode
import uk.co.ixrerix.glok.property.ObservableValue
import uk.co.ixrerix.glok.property.Property
import uk.co.ixrerix.glok.property.UnaryFunction
import uk.co.ixrerix.glok.property.boilerplate.ObservableBoolean
import uk.co.ixrerix.glok.scene.Node

/** [keyCode] is one of java.awt.event.KeyEvent's VK_ constants. */
class KeyCombination(val keyCode: Int, val control: Boolean = false, val shift: Boolean = false, val alt: Boolean = false) {
    val keyStroke: KeyStroke
        get() = KeyStroke.getKeyStroke(
            keyCode, (if (control) InputEvent.CTRL_DOWN_MASK else 0) or
                    (if (shift) InputEvent.SHIFT_DOWN_MASK else 0) or (if (alt) InputEvent.ALT_DOWN_MASK else 0)
        )
}

class Action(val name: String, val text: String, val keyCombination: KeyCombination? = null, val iconName: String? = null)

/** Loads `/icons/<name>.png` from the class path, scaled to [sizeProperty]'s size. */
class Icons(val sizeProperty: ObservableValue<Int>) {
    operator fun get(name: String): Icon? = Icons::class.java.getResource("/icons/$name.png")?.let {
        ImageIcon(ImageIcon(it).image.getScaledInstance(sizeProperty.value, sizeProperty.value, Image.SCALE_SMOOTH))
    }
}

/**
 * What an action does within one [Commands]. Its key binding, menu items and buttons share one Swing action,
 * so all follow its enabled state and, for a toggle or a radio choice, whether it is [selected].
 */
class Command internal constructor(
    action: Action, icon: Icon?, internal val selected: ObservableBoolean?, internal val radio: Boolean, handler: () -> Unit
) {
    internal val swingAction = object : AbstractAction(action.text) {
        override fun actionPerformed(e: ActionEvent) {
            handler()
            // A chosen radio item that is clicked again stays chosen.
            selected?.let { putValue(SwingAction.SELECTED_KEY, it.value) }
        }
    }

    init {
        swingAction.putValue(SwingAction.SHORT_DESCRIPTION, action.text)
        swingAction.putValue(SwingAction.ACCELERATOR_KEY, action.keyCombination?.keyStroke)
        swingAction.putValue(SwingAction.LARGE_ICON_KEY, icon)
        selected?.let { s ->
            swingAction.putValue(SwingAction.SELECTED_KEY, s.value)
            s.addListener { swingAction.putValue(SwingAction.SELECTED_KEY, s.value) }
        }
    }

    fun disable(disabled: ObservableBoolean): Command {
        swingAction.isEnabled = !disabled.value
        disabled.addListener { swingAction.isEnabled = !disabled.value }
        return this
    }
}

class RadioChoices<V>(private val commands: Commands, private val property: Property<V>) {
    fun choice(action: Action, value: V) =
        commands.add(action, UnaryFunction(property) { it == value }, true) { property.value = value }
}

open class Commands(val icons: Icons? = null) {
    private val commands = mutableMapOf<Action, Command>()
    private val attached = mutableListOf<JComponent>()

    internal fun add(action: Action, selected: ObservableBoolean?, radio: Boolean, handler: () -> Unit) =
        Command(action, action.iconName?.let { icons?.get(it) }, selected, radio, handler).also { command ->
            commands[action] = command
            attached.forEach { bind(it, action, command) }
        }

    fun invoke(action: Action, handler: () -> Unit) = add(action, null, false, handler)

    fun toggle(action: Action, property: Property<Boolean>) = add(action, property, false) { property.value = !property.value }

    fun <V> radioChoices(property: Property<V>, block: RadioChoices<V>.() -> Unit) = RadioChoices(this, property).block()

    fun removeAction(action: Action) {
        commands.remove(action)
        attached.forEach { it.actionMap.remove(action.name) }
    }

    /** The key combinations work while the focus is anywhere inside [node]. */
    fun attachTo(node: Node) {
        attached.add(node.peer)
        commands.forEach { (action, command) -> bind(node.peer, action, command) }
    }

    private fun bind(peer: JComponent, action: Action, command: Command) {
        val keyStroke = action.keyCombination?.keyStroke ?: return
        peer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, action.name)
        peer.actionMap.put(action.name, command.swingAction)
    }

    fun menuItem(action: Action): Node = commands.getValue(action).let {
        SwingNode(
            when {
                it.radio -> JRadioButtonMenuItem(it.swingAction)
                it.selected != null -> JCheckBoxMenuItem(it.swingAction)
                else -> JMenuItem(it.swingAction)
            }
        )
    }

    /** Shows the action's icon when there is one, else its text. */
    fun button(action: Action): Node = commands.getValue(action).let {
        SwingNode((if (it.selected != null) JToggleButton(it.swingAction) else JButton(it.swingAction)).apply {
            isFocusable = false
            hideActionText = icon != null
        })
    }
}
