package uk.co.ixrerix.blokart

import uk.co.ixrerix.glok.property.SimpleProperty
import uk.co.ixrerix.glok.property.boilerplate.ObservableBoolean

/**
 * What a mouse press within a diagram does.
 */
enum class Mode { SELECT, BOX, LINE, LABEL }

/**
 * An ObservableBoolean that is always true.
 */
val TRUE_PROPERTY: ObservableBoolean = SimpleProperty(true).asReadOnly()
