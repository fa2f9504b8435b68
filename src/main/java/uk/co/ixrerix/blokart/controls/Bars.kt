/*
 * Builds the main window's bars from BlokartCommands actions and the editor State: a menu bar, a
 * file tool bar, a tool bar for the selected shape, a vertical mode tool bar and a status bar.
 * Private helpers turn argument lists into menus and tool bars, and shownWhile binds a node's
 * visibility to a flag, so the BlokartSettings show flags hide whole bars. Selection controls
 * follow the selected shape through State.edit and pass user edits back through the shape's change
 * methods.
 */
package uk.co.ixrerix.blokart.controls

import uk.co.ixrerix.blokart.BlokartApp
import uk.co.ixrerix.blokart.BlokartCommands
import uk.co.ixrerix.blokart.BlokartSettings
import uk.co.ixrerix.blokart.State
import uk.co.ixrerix.blokart.model.BlockMetaData
import uk.co.ixrerix.blokart.model.Box
import uk.co.ixrerix.blokart.model.Connection
import uk.co.ixrerix.blokart.model.DiagramLabel
import uk.co.ixrerix.blokart.model.LineMarker
import uk.co.ixrerix.blokart.model.Shape
import uk.co.ixrerix.glok.action.Action
import uk.co.ixrerix.glok.action.Commands
import uk.co.ixrerix.glok.control.Button
import uk.co.ixrerix.glok.control.ChoiceBox
import uk.co.ixrerix.glok.control.Label
import uk.co.ixrerix.glok.control.Menu
import uk.co.ixrerix.glok.control.MenuBar
import uk.co.ixrerix.glok.control.MenuItem
import uk.co.ixrerix.glok.control.TextField
import uk.co.ixrerix.glok.control.ToolBar
import uk.co.ixrerix.glok.property.DefaultIndirectObservableValue
import uk.co.ixrerix.glok.property.ObservableValue
import uk.co.ixrerix.glok.property.Property
import uk.co.ixrerix.glok.property.SimpleProperty
import uk.co.ixrerix.glok.property.boilerplate.ObservableBoolean
import uk.co.ixrerix.glok.property.boilerplate.StringBinaryFunction
import uk.co.ixrerix.glok.scene.Node
import uk.co.ixrerix.glok.scene.Side

/** Each item is an action, a submenu, or null for a separator. */
private fun Commands.menu(text: String, vararg items: Any?) = Menu(text).apply {
    // An item of any other type adds nothing, as the when has no else branch.
    for (item in items) when (item) {
        null -> separator()
        is Action -> +menuItem(item)
        is Node -> +item
    }
}

/** A null action stands for a separator. */
private fun Commands.toolBar(vertical: Boolean, vararg actions: Action?) = ToolBar(vertical).apply {
    for (action in actions) if (action == null) separator() else +button(action)
}

/**
 * Returns the node itself, typed as N, so it can end a build chain.
 */
private fun <N : Node> N.shownWhile(shown: ObservableBoolean) = apply { visibleProperty.bindTo(shown) }

/**
 * Makes [control] follow the property that [pick] gives of the selected shape while it is a [T], and
 * [write]s the control's changes back to that shape.
 */
private inline fun <reified T : Shape, V> State.edit(
    control: Property<V>, default: V, crossinline pick: (T) -> ObservableValue<V>, crossinline write: (T, V) -> Unit
) {
    // The bound source is picked again whenever the selected shape changes; when that shape is not
    // a T, a fresh property holding default stands in, so a marker choice box shows None while a
    // box is selected.
    control.bindTo(DefaultIndirectObservableValue(selectedShapeProperty, default) { (it as? T)?.let(pick) ?: SimpleProperty(default) })
    // The inequality test skips the change the binding itself causes on a new selection, when
    // control already equals the shape's value, so write runs only for a real edit.
    control.addListener {
        (selectedShape as? T)?.let { if (pick(it).value != control.value) write(it, control.value) }
    }
}

fun mainMenuBar(commands: BlokartCommands): Node = MenuBar().apply {
    with(commands) {
        // Open Recent is cleared and refilled whenever the recent-file list changes, keeping its
        // items in RecentFiles order, newest first.
        val recent = Menu("Open Recent")
        fun listRecent() {
            recent.clear()
            with(recent) { for (file in BlokartApp.recentFiles.files) +MenuItem(file.path) { openFile(file) } }
        }
        listRecent()
        BlokartApp.recentFiles.filesProperty.addListener { listRecent() }
        +menu("File", FILE_NEW, FILE_OPEN, recent, FILE_SAVE, FILE_SAVE_AS, null, FILE_SETTINGS, null, FILE_CLOSE_TAB)
        +menu(
            "Edit", EDIT_UNDO, EDIT_REDO, null, EDIT_DELETE, EDIT_REVERSE_CONNECTION, CYCLE_LINE_THICKNESS,
            CYCLE_LINE_STYLE, TOGGLE_ROUNDED, null, MOVE_UP, MOVE_DOWN, MOVE_LEFT, MOVE_RIGHT, null, SELECT_ALL, SELECT_NONE
        )
        +menu("Insert", INSERT_PLAIN_BEFORE, INSERT_PLAIN_AFTER, INSERT_DIAGRAM, null, PLAIN_TO_DIAGRAM)
        +menu("Mode", MODE_SELECT, MODE_BOX, MODE_LINE, MODE_LABEL, null, ESCAPE)
        +menu("View", VIEW_NODE_INSPECTOR, VIEW_CHARACTER_MAP)
        +menu("Options", OPTION_MOVE_LABELS_WITH_BOXES, OPTION_MOVE_CONNECTIONS_WITH_BOXES)
    }
}.shownWhile(BlokartSettings.showMenuBarProperty)

@Suppress("UNUSED_PARAMETER")
fun mainToolBar(commands: BlokartCommands, state: State): Node = with(commands) {
    toolBar(
        false, FILE_NEW, FILE_OPEN, FILE_SAVE, FILE_SAVE_AS, null, EDIT_UNDO, EDIT_REDO, null,
        INSERT_PLAIN_BEFORE, INSERT_PLAIN_AFTER, INSERT_DIAGRAM, PLAIN_TO_DIAGRAM
    ).shownWhile(BlokartSettings.showToolBarProperty)
}

/** What acts on the selected shape; each part shows only while it applies to that shape. */
fun selectionToolBar(commands: BlokartCommands, state: State): Node = with(commands) {
    ToolBar().apply {
        +button(EDIT_DELETE)
        // Line actions show only while the selected shape has lines.
        for (action in listOf(CYCLE_LINE_THICKNESS, CYCLE_LINE_STYLE, TOGGLE_ROUNDED)) {
            +button(action).shownWhile(state.selectedShapeHasLinesProperty)
        }
        // null makes the No Fill button, which clears a box's fill so Box.draw draws its outline
        // again; the other characters fill the whole box.
        for (fill in listOf(null, '░', '▒', '▓', '█')) {
            +Button(fill?.toString() ?: "No Fill") { (state.selectedShape as? Box)?.changeFill(fill) }
                .shownWhile(state.boxSelectedProperty)
        }
        +button(EDIT_REVERSE_CONNECTION).shownWhile(state.connectionSelectedProperty)
        // The leading null offers None; each marker is labelled with its character for the right
        // side.
        val markers = listOf(null) + BlockMetaData.lineMarkers
        // i chooses which marker a choice box edits: 0 is the start, 1 the middle and 2 the end.
        for ((i, name) in listOf("Start", "Middle", "End").withIndex()) {
            fun Connection.markers() = listOf(startMarkerProperty, midMarkerProperty, endMarkerProperty)
            +ChoiceBox(markers) { it?.charFor(Side.RIGHT)?.toString() ?: "None" }.apply {
                tooltip = "$name Marker"
                state.edit<Connection, LineMarker?>(valueProperty, null, { it.markers()[i] }) { connection, marker ->
                    val all = connection.markers().map { it.value }.toMutableList().also { it[i] = marker }
                    connection.changeMarkers(all[0], all[1], all[2])
                }
            }.shownWhile(state.connectionSelectedProperty)
        }
        val text = TextField().shownWhile(state.labelSelectedProperty)
        state.edit<DiagramLabel, String>(text.textProperty, "", { it.textProperty }) { label, t -> label.changeText(t) }
        // Focus moves to the field when a label becomes selected, so typing edits its text at
        // once.
        state.labelSelectedProperty.addListener { if (state.labelSelectedProperty.value) text.requestFocus() }
        +text
    }
}

fun modeToolBar(commands: BlokartCommands): Node = with(commands) {
    toolBar(true, MODE_SELECT, MODE_BOX, MODE_LINE, MODE_LABEL)
}

fun mainStatusBar(state: State): Node = ToolBar().apply {
    // Empty while either the row or the column is null.
    val cursor = StringBinaryFunction(state.cursorRowProperty, state.cursorColumnProperty) { row, column ->
        if (row == null || column == null) "" else "Row $row, Column $column"
    }
    // Each of the three labels is followed by a separator, the last one included.
    for (text in listOf(cursor, state.hintProperty, state.selectedShapeDescription)) {
        +Label().apply { textProperty.bindTo(text) }
        separator()
    }
}.shownWhile(BlokartSettings.showStatusBarProperty)
