package uk.co.ixrerix.blokart.controls

import java.awt.BorderLayout
import java.awt.GridLayout
import java.awt.Insets
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import uk.co.ixrerix.blokart.BlokartSettings
import uk.co.ixrerix.glok.control.Button
import uk.co.ixrerix.glok.control.StyledTextArea
import uk.co.ixrerix.glok.control.SwingNode
import uk.co.ixrerix.glok.dock.Dock
import uk.co.ixrerix.glok.dock.Harbour
import uk.co.ixrerix.glok.scene.Node

/**
 * Shows [BlokartSettings.characterMapProperty] as headed sections of buttons. A button inserts its character at the
 * caret of the text area that is showing (the current tab's), unless that is read only.
 */
class CharacterMapDock(harbour: Harbour) : Dock(harbour) {
    private val sections = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

    init {
        title = "Character Map"
        content = SwingNode(JScrollPane(JPanel(BorderLayout()).apply { add(sections, BorderLayout.NORTH) }))
        build()
        BlokartSettings.characterMapProperty.addListener { build() }
    }

    private fun build() {
        sections.removeAll()
        var grid: JPanel? = null
        for (line in BlokartSettings.characterMapProperty.value.lines().map { it.trim() }) {
            if (line.startsWith("[") && line.endsWith("]")) {
                sections.add(JLabel(line.substring(1, line.length - 1)))
                grid = null
            } else for (c in line.split(" ").filter { it.isNotEmpty() }) {
                val cells = grid ?: JPanel(GridLayout(0, 8)).apply { alignmentX = 0f }.also { grid = it; sections.add(it) }
                cells.add(Button(c) { insert(c) }.peer.apply { margin = Insets(2, 2, 2, 2) })
            }
        }
        sections.revalidate()
        sections.repaint()
    }

    private fun insert(text: String) {
        fun Node.all(): Sequence<Node> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
        val area = harbour.scene?.root?.all()?.filterIsInstance<StyledTextArea>()?.firstOrNull { it.peer.isShowing } ?: return
        area.insertText(text)
        area.requestFocus()
    }
}
