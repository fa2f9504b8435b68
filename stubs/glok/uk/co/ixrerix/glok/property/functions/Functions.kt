// Stand-in for the glok toolkit: boolean operators on observable values.
package uk.co.ixrerix.glok.property.functions

import uk.co.ixrerix.glok.property.*
import uk.co.ixrerix.glok.property.boilerplate.ObservableBoolean

operator fun ObservableBoolean.not(): ObservableBoolean = UnaryFunction(this) { !it }

infix fun ObservableBoolean.and(other: ObservableBoolean): ObservableBoolean = BinaryFunction(this, other) { a, b -> a && b }
