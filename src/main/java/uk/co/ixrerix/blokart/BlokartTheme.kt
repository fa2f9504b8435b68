/*
 * Builds Blokart's stylesheet on top of Tantalum's theme and keeps it up to date. Each of the
 * three colors is an IndirectProperty that picks a dark or light backing property from
 * Tantalum.darkProperty. Tantalum's theme, these three colors and the line height all share one
 * listener, which replaces theme with a newly combined result. buildTheme reads the current
 * property values each time it runs, so a rebuild picks up whatever they hold at that moment.
 * Declaration order matters: themeProperty's initial value calls combine, so every property that
 * buildTheme reads must be declared above it.
 */
package uk.co.ixrerix.blokart

import uk.co.ixrerix.glok.property.IndirectProperty
import uk.co.ixrerix.glok.property.boilerplate.colorProperty
import uk.co.ixrerix.glok.property.boilerplate.floatProperty
import uk.co.ixrerix.glok.property.boilerplate.themeProperty
import uk.co.ixrerix.glok.scene.Color
import uk.co.ixrerix.glok.theme.Tantalum
import uk.co.ixrerix.glok.theme.Theme
import uk.co.ixrerix.glok.theme.dsl.theme

/**
 * Theming for Blokart. The resulting [theme] is Tantalum's theme combined with Blokart's extra rules,
 * and is rebuilt whenever Tantalum's theme, or any of the colors/line height below change.
 *
 * Each color has a dark and a light variant, chosen by [Tantalum.darkProperty].
 */
object BlokartTheme {

    val lineHeightProperty by floatProperty(1.2f)
    var lineHeight by lineHeightProperty

    val darkDiagramColorProperty by colorProperty(Color.get("#b1ecb1"))
    val lightDiagramColorProperty by colorProperty(Color.get("#0a0"))

    /**
     * The lambda maps the dark flag to a backing property: true selects the dark variant and false
     * selects the light one.
     */
    val diagramColorProperty: IndirectProperty<Boolean, Color> = IndirectProperty(Tantalum.darkProperty) { dark ->
        if (dark) darkDiagramColorProperty else lightDiagramColorProperty
    }
    var diagramColor by diagramColorProperty

    val darkDiagramBackgroundColorProperty by colorProperty(Color.get("#02a10211"))
    val lightDiagramBackgroundColorProperty by colorProperty(Color.get("#0f01"))

    val diagramBackgroundColorProperty: IndirectProperty<Boolean, Color> = IndirectProperty(Tantalum.darkProperty) { dark ->
        if (dark) darkDiagramBackgroundColorProperty else lightDiagramBackgroundColorProperty
    }
    var diagramBackgroundColor by diagramBackgroundColorProperty

    val darkControlPointColorProperty by colorProperty(Color.get("#196318ff"))
    val lightControlPointColorProperty by colorProperty(Color.get("#ccf"))

    val controlPointColorProperty: IndirectProperty<Boolean, Color> = IndirectProperty(Tantalum.darkProperty) { dark ->
        if (dark) darkControlPointColorProperty else lightControlPointColorProperty
    }
    var controlPointColor by controlPointColorProperty

    val themeProperty by themeProperty(combine())
    var theme by themeProperty

    /**
     * The value returned by addListener is kept so that the same listener can be attached to four
     * more properties in init. Any change to them rebuilds the whole theme rather than patching
     * it.
     */
    private val listener = Tantalum.themeProperty.addListener {
        theme = combine()
    }

    /**
     * This block must come after the listener's declaration. Object initializers run from top to
     * bottom, so listener would otherwise not yet be set here.
     */
    init {
        for (prop in listOf(diagramColorProperty, diagramBackgroundColorProperty, controlPointColorProperty, lineHeightProperty)) {
            prop.addListener(listener)
        }
    }

    /**
     * Merges Tantalum's current theme with a freshly built Blokart theme. It runs once for the
     * initial value and again on each listener notification.
     */
    private fun combine(): Theme {
        return Tantalum.theme.combineWith(buildTheme())
    }


    private fun buildTheme(): Theme {

        return theme {

            // Styles for SettingsDialog
            "SettingsDialog" {
                padding(10)
            }

            "label" {
                ".information" {
                    // Information and key_combination labels share the same dimmed italic style:
                    // fontColor2 at 80% opacity.
                    font(Tantalum.font.italics())
                    textColor(Tantalum.fontColor2.opacity(0.8f))
                }
            }

            "label" {
                ".key_combination" {
                    font(Tantalum.font.italics())
                    textColor(Tantalum.fontColor2.opacity(0.8f))
                }
            }

            ".settings_form" {
                padding(20)
                borderSize(1)
                plainBorder(Tantalum.strokeColor)
            }

            // The Blokart diagram, presented within a styled_text_area
            "styled_text_area" {

                // The current line height is read when the theme is built, so a change to
                // lineHeight only takes effect through the listener's rebuild.
                lineHeight(BlokartTheme.lineHeight)

                // The rules below match text nodes anywhere under a styled_text_area. The syntax_
                // colors are literals with no dark or light variant, so they stay the same in
                // either mode.
                descendant("text") {

                    ".blokart_diagram" {
                        textColor(diagramColor)
                        plainBackground(diagramBackgroundColor)
                    }

                    ".control_point" {
                        roundedBackground(controlPointColor, 5)
                    }

                    ".syntax_keyword" { textColor("#008") }
                    ".syntax_string" { textColor("#080") }
                    ".syntax_comment" { textColor("#888") }
                    ".syntax_paren" { textColor("#c3c") }
                    ".syntax_brace" { textColor("#3cc") }
                    ".syntax_bracket" { textColor("#da0") }
                    ".syntax_semicolon" { textColor("#979") }
                    ".syntax_number" { textColor("#00f") }
                    ".syntax_error" { underlineBackground("#800") }

                    ".syntax_pair" { textColor("#9fc"); plainBackground("#000") }
                }
            }
        }
    }

}
