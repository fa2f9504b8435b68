// Stand-in for the glok toolkit: alert and button types, and the file dialog (a JFileChooser).
package uk.co.ixrerix.glok.control

import java.io.File
import javax.swing.JFileChooser
import javax.swing.JOptionPane.*
import javax.swing.filechooser.FileFilter
import uk.co.ixrerix.glok.scene.Stage

enum class AlertType(internal val messageType: Int) { INFORMATION(INFORMATION_MESSAGE) }

enum class ButtonType(val text: String) { OK("OK"), CANCEL("Cancel"), SAVE("Save"), DISCARD("Discard") }

/** [patterns] such as "*.txt", or "*" for every file. */
class ExtensionFilter(val description: String, vararg val patterns: String)

/** Modal: calls back with the chosen file, or null, before it returns. */
class FileDialog {
    var title = ""
    var initialDirectory: File? = null
    val extensions = mutableListOf<ExtensionFilter>()

    fun showOpenDialog(stage: Stage, callback: (File?) -> Unit) = show(stage, false, callback)

    fun showSaveDialog(stage: Stage, callback: (File?) -> Unit) = show(stage, true, callback)

    private fun show(stage: Stage, save: Boolean, callback: (File?) -> Unit) {
        val chooser = JFileChooser(initialDirectory)
        chooser.dialogTitle = title
        for (filter in extensions) chooser.addChoosableFileFilter(object : FileFilter() {
            override fun accept(f: File) = f.isDirectory || filter.patterns.any { f.name.endsWith(it.removePrefix("*")) }
            override fun getDescription() = filter.description
        })
        val result = if (save) chooser.showSaveDialog(stage.peer) else chooser.showOpenDialog(stage.peer)
        callback(if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null)
    }
}
