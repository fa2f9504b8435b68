/*
 * Declares every action as a field: each Action gets an id, a label and, for some, a shortcut,
 * mostly made by ctrl. Being abstract, the class leaves openFile to a subclass. Bars.kt builds
 * menus and tool bars from these same fields, so one Action backs both a menu item and its button.
 */
package uk.co.ixrerix.blokart

import java.awt.event.KeyEvent.*
import java.io.File
import uk.co.ixrerix.glok.action.Action
import uk.co.ixrerix.glok.action.Commands
import uk.co.ixrerix.glok.action.Icons
import uk.co.ixrerix.glok.action.KeyCombination

/**
 * Every action of the program. GUI says what each does, and opens files through [openFile].
 */
abstract class BlokartCommands(icons: Icons) : Commands(icons) {

    /**
     * Called by the Open Recent menu in mainMenuBar with a file remembered by RecentFiles.
     */
    abstract fun openFile(file: File)

    /**
     * Builds a Control shortcut, with Shift added on request; ctrl(VK_S, true) is Control+Shift+S,
     * which keeps Save As apart from Save's Control+S.
     */
    private fun ctrl(key: Int, shift: Boolean = false) = KeyCombination(key, control = true, shift = shift)

    /**
     * The Escape key with no modifier; the arrow-key moves below are likewise unmodified.
     */
    val ESCAPE = Action("escape", "Escape", KeyCombination(VK_ESCAPE))

    val FILE_NEW = Action("file_new", "New", ctrl(VK_N))
    val FILE_OPEN = Action("file_open", "Open…", ctrl(VK_O))
    val FILE_SAVE = Action("file_save", "Save", ctrl(VK_S))
    val FILE_SAVE_AS = Action("file_save_as", "Save As…", ctrl(VK_S, true))
    /**
     * No KeyCombination is given here, so Settings has no shortcut of its own.
     */
    val FILE_SETTINGS = Action("file_settings", "Settings…")
    val FILE_CLOSE_TAB = Action("file_close_tab", "Close Tab", ctrl(VK_W))

    val EDIT_UNDO = Action("edit_undo", "Undo", ctrl(VK_Z))
    /**
     * Redo and Select None reuse the keys of Undo and Select All, with Shift added.
     */
    val EDIT_REDO = Action("edit_redo", "Redo", ctrl(VK_Z, true))
    val EDIT_REVERSE_CONNECTION = Action("edit_reverse_connection", "Reverse Line")
    val EDIT_DELETE = Action("edit_delete", "Delete", KeyCombination(VK_DELETE))

    val CYCLE_LINE_THICKNESS = Action("cycle_line_thickness", "Line Thickness")
    val CYCLE_LINE_STYLE = Action("cycle_line_style", "Line Style")
    val TOGGLE_ROUNDED = Action("toggle_rounded", "Rounded")

    val MOVE_UP = Action("move_up", "Move Up", KeyCombination(VK_UP))
    val MOVE_DOWN = Action("move_down", "Move Down", KeyCombination(VK_DOWN))
    val MOVE_LEFT = Action("move_left", "Move Left", KeyCombination(VK_LEFT))
    val MOVE_RIGHT = Action("move_right", "Move Right", KeyCombination(VK_RIGHT))

    val SELECT_ALL = Action("select_all", "Select All", ctrl(VK_A))
    val SELECT_NONE = Action("select_none", "Select None", ctrl(VK_A, true))

    val VIEW_NODE_INSPECTOR = Action("view_node_inspector", "Node Inspector")
    val VIEW_CHARACTER_MAP = Action("view_character_map", "Character Map")

    val OPTION_MOVE_LABELS_WITH_BOXES = Action("option_move_labels_with_boxes", "Move Labels with Boxes")
    val OPTION_MOVE_CONNECTIONS_WITH_BOXES = Action("option_move_connections_with_boxes", "Move Lines with Boxes")

    val INSERT_PLAIN_BEFORE = Action("insert_plain_before", "Plain Text Before Diagram")
    val INSERT_PLAIN_AFTER = Action("insert_plain_after", "Plain Text After Diagram")
    val INSERT_DIAGRAM = Action("insert_diagram", "Diagram")
    val PLAIN_TO_DIAGRAM = Action("plain_to_diagram", "Plain Text ⇄ Diagram")

    val MODE_SELECT = Action("mode_select", "Select")
    val MODE_BOX = Action("mode_box", "Box")
    val MODE_LINE = Action("mode_line", "Line")
    val MODE_LABEL = Action("mode_label", "Label")
}
