// Stand-in for the glok toolkit: the theme builder.
package uk.co.ixrerix.glok.theme.dsl

import uk.co.ixrerix.glok.scene.*
import uk.co.ixrerix.glok.theme.*

/** Records the rules of a theme. A selector string invoked with a block opens a nested rule. */
class ThemeBuilder(private val selectors: List<String>, private val rules: MutableList<Rule>) {
    private val attributes = mutableMapOf<String, Any>()

    init {
        rules.add(Rule(selectors, attributes))
    }

    operator fun String.invoke(block: ThemeBuilder.() -> Unit) {
        ThemeBuilder(selectors + this, rules).block()
    }

    fun descendant(selector: String, block: ThemeBuilder.() -> Unit) = selector.invoke(block)

    fun padding(size: Int) = attributes.set("padding", size)
    fun borderSize(size: Int) = attributes.set("borderSize", size)
    fun font(font: Font) = attributes.set("font", font)
    fun lineHeight(height: Float) = attributes.set("lineHeight", height)
    fun textColor(color: Color) = attributes.set("textColor", color)
    fun textColor(color: String) = textColor(Color.get(color))
    fun plainBorder(color: Color) = attributes.set("plainBorder", color)
    fun plainBackground(color: Color) = attributes.set("background", color)
    fun plainBackground(color: String) = plainBackground(Color.get(color))
    fun roundedBackground(color: Color, radius: Int) = attributes.set("roundedBackground", color)
    fun underlineBackground(color: String) = attributes.set("underline", Color.get(color))
}

fun theme(block: ThemeBuilder.() -> Unit): Theme {
    val rules = mutableListOf<Rule>()
    ThemeBuilder(emptyList(), rules).block()
    return Theme(rules)
}
