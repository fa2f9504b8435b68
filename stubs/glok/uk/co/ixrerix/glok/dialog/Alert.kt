// Stand-in for the glok toolkit: a modal alert.
package uk.co.ixrerix.glok.dialog

import java.awt.Font
import javax.swing.*
import uk.co.ixrerix.glok.control.*
import uk.co.ixrerix.glok.scene.Stage

/** Shows a modal dialog, then calls back with the chosen button, or null when it was closed. */
fun alert(
    stage: Stage, title: String, heading: String, message: String, alertType: AlertType,
    buttonTypes: List<ButtonType>, callback: (ButtonType?) -> Unit
) {
    val texts = buttonTypes.map { it.text }.toTypedArray()
    val head = JLabel(heading).apply { font = font.deriveFont(Font.BOLD, font.size2D * 1.25f) }
    val pane = JOptionPane(arrayOf(head, message), alertType.messageType, JOptionPane.DEFAULT_OPTION, null, texts, texts.firstOrNull())
    pane.createDialog(stage.peer, title).apply {
        isVisible = true
        dispose()
    }
    callback(buttonTypes.getOrNull(texts.indexOf(pane.value)))
}
