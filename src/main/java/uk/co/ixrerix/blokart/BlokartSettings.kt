/*
 * Holds the application's user settings as observable properties, each created with a default
 * value, on an AbstractSettings base given the object returned by BlokartApp.preferences(). Most
 * settings come as a pair: a Property for binding and listening, and a plain var that reads and
 * writes through it. In init, the three indentation settings feed one combined value that is
 * copied into Indentation.defaultIndentation. Theme, font and colour settings are bound both ways
 * to Tantalum and BlokartTheme properties. rememberDefaultValues and then autoSaveChanged are
 * called only after all those bindings are set up.
 */
package uk.co.ixrerix.blokart

import uk.co.ixrerix.glok.property.Property
import uk.co.ixrerix.glok.property.TernaryFunction
import uk.co.ixrerix.glok.property.boilerplate.BooleanProperty
import uk.co.ixrerix.glok.property.boilerplate.ColorProperty
import uk.co.ixrerix.glok.property.boilerplate.FloatProperty
import uk.co.ixrerix.glok.property.boilerplate.IntProperty
import uk.co.ixrerix.glok.property.boilerplate.ObservableBoolean
import uk.co.ixrerix.glok.property.boilerplate.StringProperty
import uk.co.ixrerix.glok.property.boilerplate.booleanProperty
import uk.co.ixrerix.glok.property.boilerplate.colorProperty
import uk.co.ixrerix.glok.property.boilerplate.floatProperty
import uk.co.ixrerix.glok.property.boilerplate.intProperty
import uk.co.ixrerix.glok.property.boilerplate.stringProperty
import uk.co.ixrerix.glok.property.functions.not
import uk.co.ixrerix.glok.scene.Color
import uk.co.ixrerix.glok.text.Indentation
import uk.co.ixrerix.glok.theme.Tantalum

object BlokartSettings : AbstractSettings(BlokartApp.preferences()) {

    /**
     * Each var that follows a Property delegates to it, so reading or writing the var reads or
     * writes that property.
     */
    val indentWithTabsProperty by booleanProperty(false)
    var indentWithTabs by indentWithTabsProperty

    val indentationColumnsProperty by intProperty(4)
    var indentationColumns by indentationColumnsProperty

    val indentationBehaveLikeTabsProperty by booleanProperty(true)
    var indentationBehaveLikeTabs by indentationBehaveLikeTabsProperty

    // Combines the three indentation settings into a single Indentation.
    private val indentationProperty =
        TernaryFunction(indentWithTabsProperty, indentationColumnsProperty, indentationBehaveLikeTabsProperty)
        { tabs, columns, likeTabs ->
            if (tabs) {
                // When tabs are on, only the column count is used and indentationBehaveLikeTabs
                // has no effect.
                Indentation.tabIndentation(columns)
            } else {
                // Example: tabs false, columns 4, likeTabs true gives spacesIndentation(4, true).
                Indentation.spacesIndentation(columns, likeTabs)
            }
        }


    val minXDistanceForMidLineMarkersProperty by intProperty(5)
    var minXDistanceForMidLineMarkers by minXDistanceForMidLineMarkersProperty

    val minYDistanceForMidLineMarkersProperty by intProperty(5)
    var minYDistanceForMidLineMarkers by minYDistanceForMidLineMarkersProperty

    val trimEndsOfLinesProperty by booleanProperty(true)
    var trimEndOfLines by trimEndsOfLinesProperty

    /**
     * fontSizeProperty and lineHeightProperty have no var of their own; init binds both of them
     * both ways to theme properties.
     */
    val fontSizeProperty by floatProperty(14f)

    val lineHeightProperty by floatProperty(1.2f)


    val showMenuBarProperty by booleanProperty(true)

    val showToolBarProperty by booleanProperty(true)

    val showStatusBarProperty by booleanProperty(true)

    val iconSizeProperty by intProperty(32)

    val isDarkThemeProperty by booleanProperty(false)
    /**
     * Derived from isDarkThemeProperty with not, so it is always the opposite value; it is typed
     * as ObservableBoolean and is read rather than set.
     */
    val isLightThemeProperty: ObservableBoolean = !isDarkThemeProperty

    /**
     * Each dark and light colour pair starts with the same default; init binds each one to its own
     * theme property, so the two can differ later.
     */
    val darkDiagramTextColorProperty by colorProperty(Color.get("#0a0"))

    val lightDiagramTextColorProperty by colorProperty(Color.get("#0a0"))

    val darkControlPointColorProperty by colorProperty(Color.get("#0a02"))

    val lightControlPointColorProperty by colorProperty(Color.get("#0a02"))

    val darkDiagramBackgroundColorProperty by colorProperty(Color.get("#ccf"))

    val lightDiagramBackgroundColorProperty by colorProperty(Color.get("#ccf"))

    val darkAccentColorProperty by colorProperty(Color.WHITE)

    val lightAccentColorProperty by colorProperty(Color.WHITE)


    val enableCommentsProperty by booleanProperty(true)
    var enableComments by enableCommentsProperty

    /**
     * The default holds three entries separated by newlines.
     */
    val commentsProperty by stringProperty("*\n//\n#")
    var comments by commentsProperty

    /**
     * The default holds one snippet per line, each written as a name, " : ", then the text.
     */
    val snippetsProperty by stringProperty(
        """Blokart Attribution (Markdown) : Created with [Blokart](https://projects.example/blokart)
Blokart Attribution (HTML) : Created with <a href="https://projects.example/blokart">Blokart</a>
Blokart Attribution (PlainText) : Created with Blokart : https://projects.example/blokart
"""
    )
    var snippets by snippetsProperty

    val moveLabelsWithBoxesProperty by booleanProperty(true)
    var moveLabelsWithBoxes by moveLabelsWithBoxesProperty

    val moveConnectionsWithBoxesProperty by booleanProperty(true)
    var moveConnectionsWithBoxes by moveConnectionsWithBoxesProperty

    /**
     * The default groups characters under bracketed section names, space-separated on each line;
     * this setting has no var.
     */
    val characterMapProperty by stringProperty(
        """[Symbols]
¡ ¢ £ ¤ ¥ ¦ § ¨ © « ¬ ® ¯ ° ± ² ³ µ ¶ ¹ » ¼ ½ ¾ ¿ × ÷

[Arrows]
⮘ ⮙ ⮚ ⮛ ⮜ ⮝ ⮞ ⮟   
⬁ ⬂ ⬃ ⬄ ⬅ ⬆ ⬇ ⬈ ⬉ ⬊ ⬋ ⬌ ⬍

[Currency]
₡ ₢ ₣ ₤ ₥ ₦ ₧ ₨ ₩ ₪ ₫ € ₭ ₮ ₯ ₰ ₱ ₲ ₳ ₴ ₵ ₶ ₷ ₸ ₹ ₺

[Shapes]
▶ ▷ ▼ ▽ ◀ ◁ ▲ △ ◆ ◇ ◯ ⨁ ⨂ ◉ ◈
⬒ ⬓ ⬔ ⬕ ⬖ ⬗ ⬘ ⬙
⬚ ⬛ ⬜ ⬟ ⬠ ⬡ ⬢ ⬣ ⬤ ⬥ ⬦ ⬧ ⬨

[Icons]
≡

[Bullets]
✓ ✔ ✕ ✖ ✗ ✘ ✙ ✚ ✛ ✜ ✢ ✣ ✤ ✥ ✦ ✧ ✭ ✮ ✯ ✰ ✱ ✲ ✳ ✴ 
✵ ✶ ✷ ✸ ✹ ✺ ✻ ✼ ✽ ✾ ✿ ❀ ❁ ❂ ❃ ❄ ❅ ❆ ❇ ❈ ❉ ❊ ❋
"""
    )

    /**
     * Window width, height and maximized state; these three are the set returned by
     * autoSaveIgnoredProperties.
     */
    val sceneWidthProperty by floatProperty(1000f)
    var sceneWidth by sceneWidthProperty
    val sceneHeightProperty by floatProperty(800f)
    var sceneHeight by sceneHeightProperty
    val maximizedProperty by booleanProperty(false)
    var maximized by maximizedProperty


    init {
        // Copies each new combined indentation into the global Indentation.defaultIndentation, so
        // code that reads that default follows these settings.
        indentationProperty.addChangeListener { _, _, new ->
            Indentation.defaultIndentation = new
        }

        // With a two-way binding, a theme change made through Tantalum.darkProperty also appears
        // here, and a change here reaches Tantalum.
        isDarkThemeProperty.bidirectionalBind(Tantalum.darkProperty)

        fontSizeProperty.bidirectionalBind(Tantalum.fontSizeProperty)
        lineHeightProperty.bidirectionalBind(BlokartTheme.lineHeightProperty)

        darkAccentColorProperty.bidirectionalBind(Tantalum.darkColorScheme.accentColorProperty)
        lightAccentColorProperty.bidirectionalBind(Tantalum.defaultColorScheme.accentColorProperty)
        darkDiagramTextColorProperty.bidirectionalBind(BlokartTheme.darkDiagramColorProperty)
        lightDiagramTextColorProperty.bidirectionalBind(BlokartTheme.lightDiagramColorProperty)
        darkDiagramBackgroundColorProperty.bidirectionalBind(BlokartTheme.darkDiagramBackgroundColorProperty)
        lightDiagramBackgroundColorProperty.bidirectionalBind(BlokartTheme.lightDiagramBackgroundColorProperty)
        darkControlPointColorProperty.bidirectionalBind(BlokartTheme.darkControlPointColorProperty)
        lightControlPointColorProperty.bidirectionalBind(BlokartTheme.lightControlPointColorProperty)

        // Called after every binding above, so the values it records are the ones present once the
        // bindings are in place.
        rememberDefaultValues()
        autoSaveChanged()
    }


    /**
     * Only the window size and maximized properties are listed, so every other setting stays
     * outside this set.
     */
    override fun autoSaveIgnoredProperties(): Set<Property<*>> {
        return setOf(sceneWidthProperty, sceneHeightProperty, maximizedProperty)
    }

}
