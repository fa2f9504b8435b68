/*
 * A dock whose rows of buttons are rebuilt from the character map setting when it is made and
 * after each change. A button finds the current tab's StyledTextArea by walking the harbour's node
 * tree, then inserts its text there and focuses the area.
 */
package uk.co.ixrerix.blokart.controls

import uk.co.ixrerix.blokart.BlokartSettings
import uk.co.ixrerix.glok.control.Button
import uk.co.ixrerix.glok.control.HBox
import uk.co.ixrerix.glok.control.Label
import uk.co.ixrerix.glok.control.ScrollPane
import uk.co.ixrerix.glok.control.StyledTextArea
import uk.co.ixrerix.glok.control.TabPane
import uk.co.ixrerix.glok.control.VBox
import uk.co.ixrerix.glok.dock.Dock
import uk.co.ixrerix.glok.dock.Harbour
import uk.co.ixrerix.glok.scene.Node

/**
 * Shows [BlokartSettings.characterMapProperty] as headed sections of buttons. A button inserts its character at the
 * caret of the current tab's text area, unless that is read only.
 */
class CharacterMapDock(harbour: Harbour) : Dock(harbour) {
    private val sections = VBox()

    init {
        title = "Character Map"
        content = ScrollPane(sections)
        build()
        BlokartSettings.characterMapProperty.addListener { build() }
    }

    private fun build() = with(sections) {
        children.clear()
        for (line in BlokartSettings.characterMapProperty.value.lines().map { it.trim() }) {
            // Lines are trimmed first, so " [Arrows] " still gives the heading Arrows; other lines
            // split on spaces, giving one button per non-empty piece.
            if (line.startsWith("[") && line.endsWith("]")) {
                +Label(line.substring(1, line.length - 1))
            } else if (line.isNotEmpty()) {
                +HBox().apply { line.split(" ").filter { it.isNotEmpty() }.forEach { c -> +Button(c) { insert(c) } } }
            }
        }
    }

    private fun insert(text: String) {
        fun Node.all(): Sequence<Node> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
        // Uses the first TabPane, depth first, whose selected tab has content, then the first
        // StyledTextArea in that content; when there is none, insert returns without doing
        // anything.
        val area = harbour.content?.all()?.filterIsInstance<TabPane>()?.firstNotNullOfOrNull { it.selection.selectedItem?.content }
            ?.all()?.filterIsInstance<StyledTextArea>()?.firstOrNull() ?: return
        area.insertText(text)
        area.requestFocus()
    }
}
