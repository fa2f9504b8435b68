// Stand-in for the glok toolkit: themes as recorded rules, and the Tantalum look.
package uk.co.ixrerix.glok.theme

import uk.co.ixrerix.glok.property.boilerplate.*
import uk.co.ixrerix.glok.scene.*
import uk.co.ixrerix.glok.theme.dsl.theme

/** A rule holds the selectors leading to it (outermost first) and its attributes. */
class Rule(val selectors: List<String>, val attributes: Map<String, Any>)

class Theme(val rules: List<Rule>) {
    fun combineWith(other: Theme) = Theme(rules + other.rules)

    /**
     * The attributes of every rule whose last selector is [selector], later rules winning, or null
     * when there is none.
     */
    fun find(selector: String): Map<String, Any>? =
        rules.filter { it.selectors.lastOrNull() == selector }.takeIf { it.isNotEmpty() }
            ?.fold(mapOf()) { all, rule -> all + rule.attributes }
}

class ColorScheme(background: Color, background2: Color, font: Color, font2: Color, stroke: Color, accent: Color) {
    val backgroundColorProperty by colorProperty(background)
    val background2ColorProperty by colorProperty(background2)
    val fontColorProperty by colorProperty(font)
    val fontColor2Property by colorProperty(font2)
    val strokeColorProperty by colorProperty(stroke)
    val accentColorProperty by colorProperty(accent)
    val all = listOf(backgroundColorProperty, background2ColorProperty, fontColorProperty, fontColor2Property, strokeColorProperty, accentColorProperty)
}

object Tantalum {
    val darkProperty by booleanProperty(false)
    var dark by darkProperty

    val fontSizeProperty by floatProperty(14f)
    var fontSize by fontSizeProperty
    val font get() = Font(java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, fontSize.toInt()))

    val defaultColorScheme = ColorScheme(
        Color.get("#eee"), Color.get("#fff"), Color.get("#000"), Color.get("#444"), Color.get("#aaa"), Color.get("#48f")
    )
    val darkColorScheme = ColorScheme(
        Color.get("#2b2b2b"), Color.get("#1e1e1e"), Color.get("#ddd"), Color.get("#aaa"), Color.get("#555"), Color.get("#36c")
    )
    val colorScheme get() = if (dark) darkColorScheme else defaultColorScheme

    val backgroundColor get() = colorScheme.backgroundColorProperty.value
    val background2Color get() = colorScheme.background2ColorProperty.value
    val fontColor get() = colorScheme.fontColorProperty.value
    val fontColor2 get() = colorScheme.fontColor2Property.value
    val strokeColor get() = colorScheme.strokeColorProperty.value
    val accentColor get() = colorScheme.accentColorProperty.value

    val themeProperty by themeProperty(build())
    var theme by themeProperty

    init {
        for (property in listOf(darkProperty, fontSizeProperty) + defaultColorScheme.all + darkColorScheme.all) {
            property.addListener { theme = build() }
        }
    }

    private fun build(): Theme = theme {
        "root" {
            font(font)
            textColor(fontColor)
            plainBackground(backgroundColor)
        }
        "text" {
            textColor(fontColor)
            plainBackground(background2Color)
        }
        "selection" {
            plainBackground(accentColor.opacity(0.4f))
        }
    }
}
