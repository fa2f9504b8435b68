/*
 * Builds the settings window from helpers that nest: page makes a tab of forms, form a titled
 * column, row a labelled line of controls, and each control helper binds one control to one
 * BlokartSettings property. addPages fills five pages from these. show builds the Stage once and
 * keeps it in settingsStage.
 */
package uk.co.ixrerix.blokart

import uk.co.ixrerix.glok.control.CheckBox
import uk.co.ixrerix.glok.control.ColorPicker
import uk.co.ixrerix.glok.control.FloatSpinner
import uk.co.ixrerix.glok.control.HBox
import uk.co.ixrerix.glok.control.IntSpinner
import uk.co.ixrerix.glok.control.Label
import uk.co.ixrerix.glok.control.Tab
import uk.co.ixrerix.glok.control.TabPane
import uk.co.ixrerix.glok.control.TextArea
import uk.co.ixrerix.glok.control.VBox
import uk.co.ixrerix.glok.property.Property
import uk.co.ixrerix.glok.scene.Color
import uk.co.ixrerix.glok.scene.Node
import uk.co.ixrerix.glok.scene.Scene
import uk.co.ixrerix.glok.scene.Stage

/**
 * A window holding every setting that the user sets. Each control is bound both ways to its setting, so a change
 * applies at once (and is saved). The window is made once, shown again on later calls, and closes with [show]'s stage.
 */
object SettingsDialog {
    /**
     * Null until the first show; afterwards the same Stage, with its bound controls, is reused.
     */
    private var settingsStage: Stage? = null

    fun show(stage: Stage) {
        // The also block runs only while settingsStage is null, and it stores the new Stage before
        // setting it up.
        val shown = settingsStage ?: Stage().also { settings ->
            settingsStage = settings
            settings.title = "Settings"
            // The theme follows BlokartTheme, as the main window's scene does, so a theme switch
            // restyles this window too.
            settings.scene = Scene(content()).apply { themeProperty.bindTo(BlokartTheme.themeProperty) }
            // Closing is tied to the stage passed on the first call; stages passed on later calls
            // are not watched.
            stage.onClosed { settings.close() }
        }
        shown.show()
    }

    /** A titled form of rows and hints. */
    private fun form(title: String, vararg rows: Node) = VBox().apply {
        styles.add("settings_form")
        +Label(title)
        rows.forEach { +it }
    }

    private fun row(text: String, vararg controls: Node) = HBox().apply {
        spacing = 6
        +Label(text)
        controls.forEach { +it }
    }

    private fun info(text: String) = Label(text).apply { styles.add("information") }

    private fun page(title: String, vararg forms: Node) = Tab().apply {
        text = title
        content = VBox().apply { forms.forEach { +it } }
    }

    private fun check(text: String, property: Property<Boolean>) = CheckBox(text).apply { selectedProperty.bidirectionalBind(property) }
    /**
     * min and max are handed to the spinner as its range; for example, the icon size spinner runs
     * from 8 to 128.
     */
    private fun int(min: Int, max: Int, property: Property<Int>) = IntSpinner(min, max).apply { valueProperty.bidirectionalBind(property) }
    /**
     * step is the spinner's increment, for example 0.05 for line height.
     */
    private fun float(min: Float, max: Float, step: Float, property: Property<Float>) =
        FloatSpinner(min, max, step).apply { valueProperty.bidirectionalBind(property) }
    private fun color(property: Property<Color>) = ColorPicker().apply { colorProperty.bidirectionalBind(property) }
    /**
     * A dark and a light picker on one row, each bound to its own property, so both theme variants
     * are set side by side.
     */
    private fun colors(text: String, dark: Property<Color>, light: Property<Color>) =
        row(text, Label("Dark"), color(dark), Label("Light"), color(light))
    /**
     * rows sets the visible height of the area; each multi-line setting below holds one entry per
     * line.
     */
    private fun text(rows: Int, property: Property<String>) = TextArea(rows).apply { textProperty.bidirectionalBind(property) }

    private fun content() = VBox().apply {
        styles.add("SettingsDialog")
        +TabPane().apply { addPages() }
    }

    /**
     * with(BlokartSettings) lets bare names such as fontSizeProperty refer to that object's
     * properties; tabs appear in the order they are added.
     */
    private fun TabPane.addPages() {
        with(BlokartSettings) {
            tabs.add(page("Appearance", form("Appearance",
                row("Theme", check("Dark", isDarkThemeProperty)),
                row("Font size", float(6f, 72f, 1f, fontSizeProperty)),
                row("Line height", float(0.8f, 3f, 0.05f, lineHeightProperty)),
                row("Icon size", int(8, 128, iconSizeProperty)),
                row("Show", check("Menu bar", showMenuBarProperty), check("Tool bar", showToolBarProperty), check("Status bar", showStatusBarProperty))
            ), form("Colours",
                colors("Accent", darkAccentColorProperty, lightAccentColorProperty),
                colors("Diagram text", darkDiagramTextColorProperty, lightDiagramTextColorProperty),
                colors("Diagram background", darkDiagramBackgroundColorProperty, lightDiagramBackgroundColorProperty),
                colors("Control points", darkControlPointColorProperty, lightControlPointColorProperty)
            )))
            tabs.add(page("Editing", form("Indentation",
                row("", check("Indent with tabs", indentWithTabsProperty)),
                row("Columns", int(1, 16, indentationColumnsProperty)),
                row("", check("Spaces behave like tabs", indentationBehaveLikeTabsProperty))
            ), form("Saving",
                row("", check("Trim the ends of lines", trimEndsOfLinesProperty))
            )))
            // Connection.draw compares segment lengths with these two minima before placing a
            // middle marker; for example, with 5, a horizontal segment whose ends are 4 columns
            // apart gets none.
            tabs.add(page("Diagrams", form("Moving boxes",
                row("", check("Move labels with boxes", moveLabelsWithBoxesProperty)),
                row("", check("Move connections with boxes", moveConnectionsWithBoxesProperty))
            ), form("Middle line markers",
                row("Minimum horizontal length", int(1, 99, minXDistanceForMidLineMarkersProperty)),
                row("Minimum vertical length", int(1, 99, minYDistanceForMidLineMarkersProperty))
            ), form("Comments",
                row("", check("Diagrams may lie within comments", enableCommentsProperty)),
                row("Markers", text(4, commentsProperty)),
                info("One comment marker per line.")
            )))
            tabs.add(page("Snippets", form("Snippets",
                row("", text(12, snippetsProperty)),
                info("One snippet per line: name : text")
            )))
            // CharacterMapDock rebuilds its buttons on each change to this property, so edits here
            // show there at once.
            tabs.add(page("Character Map", form("Character Map",
                row("", text(16, characterMapProperty)),
                info("A [Heading] line starts each section, followed by lines of characters separated by spaces.")
            )))
        }
    }
}
