/*
 * Builds and runs the editor's main window: a tab pane of document tabs, a dock harbour with a
 * node inspector and a character map, a State object that follows the selected tab, and a command
 * set. Each command's action reads the current tab, document or selected shape from State. Its
 * enabled state is bound to a State property, so menus and toolbars update as the selection
 * changes. After the scene is shown, close requests go through a check for unsaved documents.
 * Closing only completes from that alert's callback, once every tab has gone.
 */
package uk.co.ixrerix.blokart

import java.io.File

import uk.co.ixrerix.blokart.controls.CharacterMapDock
import uk.co.ixrerix.blokart.controls.mainMenuBar
import uk.co.ixrerix.blokart.controls.mainStatusBar
import uk.co.ixrerix.blokart.controls.mainToolBar
import uk.co.ixrerix.blokart.controls.modeToolBar
import uk.co.ixrerix.blokart.controls.selectionToolBar
import uk.co.ixrerix.blokart.model.BoxOrConnection
import uk.co.ixrerix.blokart.model.Connection
import uk.co.ixrerix.glok.control.AlertType
import uk.co.ixrerix.glok.control.ButtonType
import uk.co.ixrerix.glok.control.ExtensionFilter
import uk.co.ixrerix.glok.control.FileDialog
import uk.co.ixrerix.glok.control.Tab
import uk.co.ixrerix.glok.control.TabPane
import uk.co.ixrerix.glok.control.TextPosition
import uk.co.ixrerix.glok.dialog.alert
import uk.co.ixrerix.glok.dock.Harbour
import uk.co.ixrerix.glok.dock.MapDockFactory
import uk.co.ixrerix.glok.dock.inspector.NodeInspectorDock
import uk.co.ixrerix.glok.property.functions.not
import uk.co.ixrerix.glok.scene.Stage
import uk.co.ixrerix.glok.scene.dsl.borderPane
import uk.co.ixrerix.glok.scene.dsl.documentTabPane
import uk.co.ixrerix.glok.scene.dsl.scene
import uk.co.ixrerix.glok.scene.dsl.vBox

class GUI(val stage: Stage) {

    private val tabPane = documentTabPane()

    private val dockFactory = MapDockFactory()

    val harbour = Harbour()

    private val nodeInspectorDock = dockFactory.add(NodeInspectorDock(harbour))
    private val characterMapDock: CharacterMapDock = dockFactory.add(CharacterMapDock(harbour))

    val state: State

    val commands: BlokartCommands

    init {
        // The harbour gets its own MapDockFactory, built from the same two dock instances that
        // were added to dockFactory above.
        harbour.dockFactory = MapDockFactory(
            nodeInspectorDock,
            characterMapDock
        )

        // State is built from the tab selection, so currentTab, currentDocument, selectedShape and
        // the derived enable/disable properties follow the selected tab.
        state = State(tabPane.selection.selectedItemProperty)
        commands = object : BlokartCommands(BlokartApp.blokartIcons) {
            override fun openFile(file: File) {
                this@GUI.openFile(file)
            }
        }
        with(commands) {

            invoke(ESCAPE) {
                state.mode = Mode.SELECT
            }

            // File
            invoke(FILE_NEW) {
                newTab(DocumentTab(null))
            }

            invoke(FILE_OPEN) {
                fileOpen()
            }

            // Disabled while the current tab has no file, so a new untitled document can only be
            // written with Save As.
            invoke(FILE_SAVE) {
                state.currentTab?.save()
            }.disable(state.currentFileProperty.isNull())

            invoke(FILE_SAVE_AS) {
                state.currentTab?.saveAs()
            }.disable(state.currentTabProperty.isNull())

            invoke(FILE_SETTINGS) {
                SettingsDialog.show(stage)
            }

            invoke(FILE_CLOSE_TAB) {
                tabPane.selection.selectedItem?.requestClose()
            }

            // Edit (undo, redo, reverse connections)
            invoke(EDIT_UNDO) {
                // After undo the mode returns to SELECT, as it also does after redo.
                state.currentDocument?.history?.undo()
                state.mode = Mode.SELECT
            }.disable(state.undoableProperty.not())

            invoke(EDIT_REDO) {
                state.currentDocument?.history?.redo()
                state.mode = Mode.SELECT
            }.disable(state.redoableProperty.not())

            invoke(EDIT_REVERSE_CONNECTION) {
                (state.selectedShape as? Connection)?.reverse()
            }.disable(state.connectionSelectedProperty.not())

            // The shape is removed through its own diagram, not through the tab's document.
            invoke(EDIT_DELETE) {
                state.selectedShape?.let { shape ->
                    shape.diagram.deleteShape(shape)
                }
            }.disable(state.noSelectedShapeProperty)

            // Several presentation options
            invoke(CYCLE_LINE_THICKNESS) {
                (state.selectedShape as? BoxOrConnection)?.let { shape ->
                    shape.changeThickness((shape.thickness + 1) % 3)
                }
            }.disable(state.notBoxOrConnectionSelectedProperty)

            // The line style cycles through 0, 1 and 2 by adding one modulo 3, in the same way as
            // the thickness above, so 2 wraps back to 0.
            invoke(CYCLE_LINE_STYLE) {
                (state.selectedShape as? BoxOrConnection)?.let { shape ->
                    shape.changeLineStyle((shape.lineStyle + 1) % 3)
                }
            }.disable(state.notBoxOrConnectionSelectedProperty)

            invoke(TOGGLE_ROUNDED) {
                (state.selectedShape as? BoxOrConnection)?.let { shape ->
                    shape.changeRounded(!shape.rounded)
                }
            }.disable(state.notBoxOrConnectionSelectedProperty)

            // Move the selected shape up, down, left and right
            invoke(MOVE_UP) {
                // The first argument of move is the row offset and the second is the column
                // offset, so up is one row less (-1, 0).
                state.selectedShape?.move(-1, 0)
            }.disable(state.noSelectedShapeProperty)

            invoke(MOVE_DOWN) {
                state.selectedShape?.move(1, 0)
            }.disable(state.noSelectedShapeProperty)

            invoke(MOVE_LEFT) {
                state.selectedShape?.move(0, -1)
            }.disable(state.noSelectedShapeProperty)

            invoke(MOVE_RIGHT) {
                state.selectedShape?.move(0, 1)
            }.disable(state.noSelectedShapeProperty)

            // Select all / none
            invoke(SELECT_ALL) {
                state.currentTab?.documentView?.selectAll()
            }.disable(state.noCurrentTabProperty)

            invoke(SELECT_NONE) {
                state.currentTab?.documentView?.selectNone()
            }.disable(state.noCurrentTabProperty)

            // Show/hide various dock panes
            toggle(VIEW_NODE_INSPECTOR, nodeInspectorDock.visibleProperty)
            // These toggles bind straight to the docks' visibleProperty, so showing or hiding a
            // dock by other means keeps the menu state in step.
            toggle(VIEW_CHARACTER_MAP, characterMapDock.visibleProperty)

            // Preferences ...
            toggle(OPTION_MOVE_LABELS_WITH_BOXES, BlokartSettings.moveLabelsWithBoxesProperty)
            // These preferences are toggled directly on the global BlokartSettings properties, not
            // per document.
            toggle(OPTION_MOVE_CONNECTIONS_WITH_BOXES, BlokartSettings.moveConnectionsWithBoxesProperty)

            // Insert a line of plain text ABOVE or BELOW the selected diagram.
            invoke(INSERT_PLAIN_BEFORE) {
                // Inserts at column 0 of the diagram's first row, so the new plain line lands
                // above the diagram.
                state.selectedShape?.let { shape ->
                    state.currentTab?.documentView?.document?.insertPlainText(TextPosition(shape.diagram.fromRow, 0))
                }
            }.disable(state.noSelectedShapeProperty)

            invoke(INSERT_PLAIN_AFTER) {
                state.selectedShape?.let { shape ->
                    val diagram = shape.diagram
                    // The position is the end of the diagram's last row, with the column taken
                    // from that line's length in the text document. For example, a diagram ending
                    // on row 7, whose line is 12 characters long, inserts at (7, 12).
                    state.currentTab?.documentView?.document
                        ?.insertPlainText(
                            TextPosition(
                                diagram.toRow,
                                diagram.document.textDocument.lines[diagram.toRow].length
                            )
                        )
                }
            }.disable(state.noSelectedShapeProperty)

            // Insert a diagram at the caret's row.
            invoke(INSERT_DIAGRAM) {
                // Uses only the caret's row; the caret's column and any selection are ignored.
                state.currentTab?.let { tab ->
                    tab.documentView.document.insertDiagram(tab.documentView.textArea.caretPosition.row)
                }
            }.disable(state.noCurrentTabProperty)

            // Toggle the current diagram or plain-text region over to the other type.
            invoke(PLAIN_TO_DIAGRAM) {
                plainTextToDiagram()
            }.disable(state.noCurrentTabProperty)

            // Mode
            radioChoices(state.modeProperty) {
                // Each radio choice writes its Mode into state.modeProperty and is disabled while
                // no tab is open.
                choice(MODE_SELECT, Mode.SELECT).disable(state.noCurrentTabProperty)
                choice(MODE_BOX, Mode.BOX).disable(state.noCurrentTabProperty)
                choice(MODE_LINE, Mode.LINE).disable(state.noCurrentTabProperty)
                choice(MODE_LABEL, Mode.LABEL).disable(state.noCurrentTabProperty)
            }

        }

        // The window title is bound, so it changes as the selected tab or its file changes.
        stage.titleProperty.bindTo(state.windowTitleProperty)

        scene(stage, 900, 650) {
            root = borderPane {
                commands.attachTo(this)
                top = vBox {
                    +mainMenuBar(commands)
                    +mainToolBar(commands, state)
                    +selectionToolBar(commands, state)
                }
                bottom = mainStatusBar(state)
                // The harbour wraps the mode toolbar and the tab pane, and is itself the outer
                // centre, so docks are placed around the editing area.
                harbour.content = borderPane {
                    left = modeToolBar(commands)
                    center = tabPane
                }
                center = harbour
            }
        }
        stage.show()

        stage.onCloseRequested { event ->
            if (checkUnsavedTabs()) {
                event.consume()
            }
        }

    }

    /**
     * Always opens a new tab, even if the file is already open in another tab.
     */
    fun openFile(file: File) {
        newTab(DocumentTab(file))
        BlokartApp.recentFiles.remember(file)
    }

    /**
     * Returns true when any DocumentTab has unsaved history, meaning the caller should veto the
     * close. The user's answer is handled in the alert's callback, not in the return value.
     */
    private fun checkUnsavedTabs(): Boolean {
        val unsaved = mutableListOf<String>()
        for (tab in tabPane.tabs) {
            if (tab is DocumentTab) {
                if (!tab.documentView.document.history.isSaved) {
                    // Tabs without a file are listed as "New Document".
                    unsaved.add(tab.file?.name ?: "New Document")
                }
            }
        }
        if (unsaved.isEmpty()) {
            return false
        }
        // Each name goes on its own indented line. For example, unsaved ["a.txt", "New Document"]
        // appends "\n    a.txt\n    New Document" after the two question lines.
        val message =
            "The following documents have been modified.\nDo you want to save them before closing?\n" + unsaved.joinToString(
                separator = "\n    ", prefix = "\n    "
            )
        alert(
            stage,
            title = "Save Documents?",
            heading = "Save Documents?",
            message = message,
            alertType = AlertType.INFORMATION,
            buttonTypes = listOf(ButtonType.SAVE, ButtonType.DISCARD, ButtonType.CANCEL)
        ) { buttonType ->
            when (buttonType) {
                ButtonType.SAVE -> {
                    var savedNewDocument = false
                    tabPane.tabs.toList().forEach { tab ->
                        if (tab is DocumentTab) {
                            val documentView = tab.documentView
                            if (!documentView.document.history.isSaved) {
                                if (tab.file == null) {
                                    // Only the first untitled unsaved tab is selected and sent to
                                    // Save As in one pass; later untitled tabs are left as they
                                    // are.
                                    if (!savedNewDocument) {
                                        tabPane.selection.selectedItem = tab
                                        tab.saveAs(true)
                                        savedNewDocument = true
                                    }
                                } else {
                                    tab.save()
                                }
                            }
                            // A tab is removed only if its history now reports saved, so tabs that
                            // are still unsaved keep the window open.
                            if (documentView.document.history.isSaved) {
                                tabPane.tabs.remove(tab)
                            }
                        }
                    }
                }

                // Discard removes every tab, saved or not, so the stage is then closed below.
                ButtonType.DISCARD ->
                    tabPane.tabs.clear()

                else -> {}
            }
            // After Cancel the unsaved tabs remain, so the window stays open.
            if (tabPane.tabs.isEmpty()) {
                stage.close()
            }
        }

        return unsaved.isNotEmpty()
    }

    /**
     * If a shape is selected, then its diagram is changed to plain-text.
     * If there is no selected shape, then any selected plain-text is turned into a diagram.
     * If there is no shape or text selected, notify the user by showing an alert.
     */
    private fun plainTextToDiagram() {
        // Does nothing when no tab is selected.
        state.currentTab?.let { tab ->
            val document = tab.documentView.document
            val selectedShape = tab.documentView.selectedShape
            if (selectedShape == null) {
                // Check for a plain-text selected region
                val textArea = tab.documentView.textArea
                // An equal caret and anchor means no text is selected, so there is nothing to
                // convert.
                if (textArea.caretPosition == textArea.anchorPosition) {
                    alert(
                        stage,
                        title = "Convert between PlainText and Diagram",
                        heading = "Nothing selected",
                        message = "Select a shape to convert the diagram to text,\nor select a region of plain-text to convert it to a diagram.",
                        alertType = AlertType.INFORMATION,
                        buttonTypes = listOf(ButtonType.OK)
                    ) { }
                } else {
                    val startRow = textArea.selectionStart.row
                    val endRow = textArea.selectionEnd.row
                    // End the plain-text selection BEFORE converting the selected rows to a diagram.
                    textArea.anchorPosition = textArea.caretPosition
                    document.plainTextToDiagram(startRow, endRow)
                }
            } else {
                // A shape is selected, so convert its diagram to plain-text.
                document.diagramToPlainText(selectedShape.diagram)
            }
        }
    }

    /**
     * Selecting the added tab makes it State's current tab straight away.
     */
    private fun newTab(tab: DocumentTab) {
        tabPane.tabs.add(tab)
        tabPane.selection.selectedItem = tab
    }

    private fun fileOpen() {
        val dialog = FileDialog()
        dialog.title = "Open"
        // Starts in the folder of the current tab's file when there is one; otherwise the dialog's
        // default directory is used.
        state.currentTab?.file?.parentFile?.let { dialog.initialDirectory = it }
        dialog.extensions.add(ExtensionFilter("All files", "*"))

        // A null file, meaning no file was chosen, is ignored.
        dialog.showOpenDialog(stage) { file ->
            file?.let { openFile(it) }
        }
    }
}
