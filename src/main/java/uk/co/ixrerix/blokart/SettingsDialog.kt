package uk.co.ixrerix.blokart

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JTabbedPane
import uk.co.ixrerix.glok.control.CheckBox
import uk.co.ixrerix.glok.control.ColorPicker
import uk.co.ixrerix.glok.control.FloatSpinner
import uk.co.ixrerix.glok.control.IntSpinner
import uk.co.ixrerix.glok.control.Label
import uk.co.ixrerix.glok.control.SwingNode
import uk.co.ixrerix.glok.control.TextArea
import uk.co.ixrerix.glok.property.Property
import uk.co.ixrerix.glok.scene.Color
import uk.co.ixrerix.glok.scene.Node
import uk.co.ixrerix.glok.scene.Stage

/**
 * A window holding every setting that the user sets. Each control is bound both ways to its setting, so a change
 * applies at once (and is saved). The window is made once, and shown again on later calls.
 */
object SettingsDialog {
    private var dialog: JDialog? = null

    fun show(stage: Stage) {
        val shown = dialog ?: JDialog(stage.peer, "Settings").also {
            dialog = it
            it.contentPane = content().peer
            it.pack()
            it.setLocationRelativeTo(stage.peer)
        }
        shown.isVisible = true
    }

    /** Labelled rows of controls. */
    private class Form(title: String) : SwingNode<JPanel>(JPanel(GridBagLayout())) {
        override val children = mutableListOf<Node>()
        private var rows = 0

        init {
            styles.add("settings_form")
            peer.border = BorderFactory.createTitledBorder(title)
        }

        fun row(text: String, vararg controls: Node) {
            val at = GridBagConstraints().apply {
                gridy = rows++
                anchor = GridBagConstraints.WEST
                insets = Insets(3, 6, 3, 6)
            }
            for ((x, node) in (listOf(Label(text)) + controls).withIndex()) {
                at.gridx = x
                if (node is TextArea) at.apply { fill = GridBagConstraints.BOTH; weightx = 1.0; weighty = 1.0 }
                if ("information" in node.styles) at.gridwidth = GridBagConstraints.REMAINDER
                node.parent = this
                children.add(node)
                peer.add(node.peer, at)
            }
        }

        fun info(text: String) = row("", Label(text).apply { styles.add("information") })
    }

    private fun tab(vararg forms: Form) = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        forms.forEach { add(it.peer) }
    }

    private fun check(text: String, p: Property<Boolean>) = CheckBox(text).apply { selectedProperty.bidirectionalBind(p) }
    private fun int(min: Int, max: Int, p: Property<Int>) = IntSpinner(min, max).apply { valueProperty.bidirectionalBind(p) }
    private fun float(min: Float, max: Float, step: Float, p: Property<Float>) =
        FloatSpinner(min, max, step).apply { valueProperty.bidirectionalBind(p) }
    private fun color(p: Property<Color>) = ColorPicker().apply { colorProperty.bidirectionalBind(p) }
    private fun text(rows: Int, p: Property<String>) = TextArea(rows).apply { textProperty.bidirectionalBind(p) }

    private fun content() = SwingNode(JTabbedPane()).apply {
        styles.add("SettingsDialog")
        peer.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        with(BlokartSettings) {
            peer.addTab("Appearance", tab(Form("Appearance").apply {
                row("Theme", check("Dark", isDarkThemeProperty))
                row("Font size", float(6f, 72f, 1f, fontSizeProperty))
                row("Line height", float(0.8f, 3f, 0.05f, lineHeightProperty))
                row("Icon size", int(8, 128, iconSizeProperty))
                info("No icons ship, so buttons show their text.")
                row("Show", check("Menu bar", showMenuBarProperty), check("Tool bar", showToolBarProperty), check("Status bar", showStatusBarProperty))
            }, Form("Colours").apply {
                row("", Label("Dark"), Label("Light"))
                row("Accent", color(darkAccentColorProperty), color(lightAccentColorProperty))
                row("Diagram text", color(darkDiagramTextColorProperty), color(lightDiagramTextColorProperty))
                row("Diagram background", color(darkDiagramBackgroundColorProperty), color(lightDiagramBackgroundColorProperty))
                row("Control points", color(darkControlPointColorProperty), color(lightControlPointColorProperty))
            }))
            peer.addTab("Editing", tab(Form("Indentation").apply {
                row("", check("Indent with tabs", indentWithTabsProperty))
                row("Columns", int(1, 16, indentationColumnsProperty))
                row("", check("Spaces behave like tabs", indentationBehaveLikeTabsProperty))
            }, Form("Saving").apply {
                row("", check("Trim the ends of lines", trimEndsOfLinesProperty))
            }))
            peer.addTab("Diagrams", tab(Form("Moving boxes").apply {
                row("", check("Move labels with boxes", moveLabelsWithBoxesProperty))
                row("", check("Move connections with boxes", moveConnectionsWithBoxesProperty))
            }, Form("Middle line markers").apply {
                row("Minimum horizontal length", int(1, 99, minXDistanceForMidLineMarkersProperty))
                row("Minimum vertical length", int(1, 99, minYDistanceForMidLineMarkersProperty))
            }, Form("Comments").apply {
                row("", check("Diagrams may lie within comments", enableCommentsProperty))
                row("Markers", text(4, commentsProperty))
                info("One comment marker per line.")
            }))
            peer.addTab("Snippets", tab(Form("Snippets").apply {
                row("", text(12, snippetsProperty))
                info("One snippet per line: name : text")
            }))
            peer.addTab("Character Map", tab(Form("Character Map").apply {
                row("", text(16, characterMapProperty))
                info("A [Heading] line starts each section, followed by lines of characters separated by spaces.")
            }))
        }
    }
}
