package uk.co.ixrerix.blokart

import java.util.prefs.Preferences
import uk.co.ixrerix.glok.property.Property
import uk.co.ixrerix.glok.scene.Color

/**
 * Settings held in [Property]s, the public properties of the settings object, each stored in
 * [preferences] under the property's name. Only values that differ from their defaults are stored.
 */
abstract class AbstractSettings(private val preferences: Preferences) {

    private val defaultValues = mutableMapOf<Property<*>, Any?>()

    @Suppress("UNCHECKED_CAST")
    private val properties by lazy {
        // Finds every public getter with no parameters that returns a Property, inherited ones
        // included, so a subclass's properties are found without being listed.
        javaClass.methods.filter { it.parameterCount == 0 && Property::class.java.isAssignableFrom(it.returnType) }
            .map { it.invoke(this) as Property<Any?> }
    }

    /**
     * Call before autoSaveChanged loads saved values, so the defaults are the values the subclass
     * set; store compares against them.
     */
    fun rememberDefaultValues() {
        for (property in properties) {
            defaultValues[property] = property.value
        }
    }

    /**
     * Loads every saved value, then saves each change at once, except for
     * [autoSaveIgnoredProperties], which only [save] stores.
     */
    fun autoSaveChanged() {
        val ignored = autoSaveIgnoredProperties()
        for (property in properties) {
            // The saved text is parsed by the type of the property's current value, so a value of
            // any other type keeps the text as it is.
            preferences.get(property.name, null)?.let { text ->
                property.value = when (property.value) {
                    is Boolean -> text.toBoolean()
                    is Int -> text.toInt()
                    is Float -> text.toFloat()
                    is Color -> Color.get(text)
                    else -> text
                }
            }
            // Listeners are added only after loading, so applying saved values writes nothing
            // back.
            if (property !in ignored) {
                property.addListener { store(property) }
            }
        }
    }

    open fun autoSaveIgnoredProperties(): Set<Property<*>> = emptySet()

    fun save() {
        autoSaveIgnoredProperties().forEach { store(it) }
        preferences.flush()
    }

    private fun store(property: Property<*>) {
        val value = property.value
        // A property with no remembered default compares against null.
        if (value == defaultValues[property]) {
            preferences.remove(property.name)
        } else {
            preferences.put(property.name, if (value is Color) value.toHex() else value.toString())
        }
    }
}
