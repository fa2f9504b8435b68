/*
 * A tab owning a DocumentView over a Document built from the file's text, or from empty text when
 * there is no file. Its title follows fileProperty, so when saveAs sets file the tab is renamed
 * too.
 */
package uk.co.ixrerix.blokart

import java.io.File
import uk.co.ixrerix.blokart.model.Document
import uk.co.ixrerix.glok.control.FileDialog
import uk.co.ixrerix.glok.control.Tab
import uk.co.ixrerix.glok.property.boilerplate.StringUnaryFunction
import uk.co.ixrerix.glok.property.property

/**
 * A tab editing one document, read from [file] when there is one.
 */
class DocumentTab(file: File?) : Tab() {

    val fileProperty by property(file)
    var file by fileProperty

    val documentView = DocumentView(Document(file?.readText() ?: ""))

    val titleProperty = StringUnaryFunction(fileProperty) { it?.name ?: "New Document" }

    val modeProperty = documentView.modeProperty

    init {
        content = documentView
        textProperty.bindTo(titleProperty)
    }

    /**
     * With no file, asks for one first.
     */
    fun save() {
        // Returns through saveAs, which calls back here once a file is chosen.
        val file = file ?: return saveAs()
        val lines = documentView.document.textDocument.lines
        // Lines are joined with "\n", so no newline follows the last one.
        file.writeText((if (BlokartSettings.trimEndOfLines) lines.map { it.trimEnd() } else lines).joinToString("\n"))
        documentView.document.history.markSaved()
    }

    fun saveAs(closeWhenSaved: Boolean = false) {
        val dialog = FileDialog()
        dialog.title = "Save As"
        file?.parentFile?.let { dialog.initialDirectory = it }
        // The !! requires the view to be shown in a stage; a cancelled dialog passes null and
        // changes nothing.
        dialog.showSaveDialog(documentView.scene!!.stage!!) { chosen ->
            if (chosen != null) {
                file = chosen
                save()
                BlokartApp.recentFiles.remember(chosen)
                if (closeWhenSaved) {
                    requestClose()
                }
            }
        }
    }
}
