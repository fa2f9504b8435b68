// Stand-in for the glok toolkit: actions, their key combinations and icons, and the commands that run them.
package uk.co.ixrerix.glok.action

import java.awt.event.*
import javax.swing.*
import javax.swing.Action as SwingAction
import uk.co.ixrerix.glok.control.SwingNode
import uk.co.ixrerix.glok.property.*
import uk.co.ixrerix.glok.property.boilerplate.ObservableBoolean
import uk.co.ixrerix.glok.scene.Node

/** [keyCode] is one of java.awt.event.KeyEvent's VK_ constants. */
class KeyCombination(val keyCode: Int, val control: Boolean = false, val shift: Boolean = false) {
    val keyStroke: KeyStroke
        get() = KeyStroke.getKeyStroke(keyCode, (if (control) InputEvent.CTRL_DOWN_MASK else 0) or (if (shift) InputEvent.SHIFT_DOWN_MASK else 0))
}

class Action(val name: String, val text: String, val keyCombination: KeyCombination? = null)

/** No action has an icon, so the stand-in only keeps the size. */
class Icons(val sizeProperty: ObservableValue<Int>)

/**
 * What an action does within one [Commands]. Its key binding, menu items and buttons share one Swing action,
 * so all follow its enabled state and, for a toggle or a radio choice, whether it is [selected].
 */
class Command internal constructor(
    action: Action, internal val selected: ObservableBoolean?, internal val radio: Boolean, handler: () -> Unit
) {
    internal val swingAction = object : AbstractAction(action.text) {
        /** Also after a click, as a chosen radio item that is clicked again stays chosen. */
        fun select() = selected?.let { putValue(SwingAction.SELECTED_KEY, it.value) }

        init {
            putValue(SwingAction.SHORT_DESCRIPTION, action.text)
            putValue(SwingAction.ACCELERATOR_KEY, action.keyCombination?.keyStroke)
            select()
            selected?.addListener { select() }
        }

        override fun actionPerformed(e: ActionEvent) {
            handler()
            select()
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
        Command(action, selected, radio, handler).also { command ->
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

    fun button(action: Action): Node = commands.getValue(action).let {
        SwingNode((if (it.selected != null) JToggleButton(it.swingAction) else JButton(it.swingAction)).apply { isFocusable = false })
    }
}
