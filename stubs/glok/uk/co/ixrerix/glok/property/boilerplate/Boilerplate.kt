// Stand-in for the glok toolkit: the generic property types fixed to one value type.
package uk.co.ixrerix.glok.property.boilerplate

import uk.co.ixrerix.glok.property.*
import uk.co.ixrerix.glok.scene.*
import uk.co.ixrerix.glok.theme.Theme

typealias BooleanProperty = Property<Boolean>
typealias ObservableBoolean = ObservableValue<Boolean>
typealias IntProperty = Property<Int>
typealias FloatProperty = Property<Float>
typealias StringProperty = Property<String>
typealias ObservableString = ObservableValue<String>
typealias ColorProperty = Property<Color>
typealias ObservableOptionalInt = ObservableValue<Int?>

typealias BooleanUnaryFunction<A> = UnaryFunction<A, Boolean>
typealias StringUnaryFunction<A> = UnaryFunction<A, String>
typealias StandardCursorUnaryFunction<A> = UnaryFunction<A, StandardCursor>
typealias StringBinaryFunction<A, B> = BinaryFunction<A, B, String>
typealias DefaultIndirectObservableBoolean<S> = DefaultIndirectObservableValue<S, Boolean>
typealias DefaultIndirectObservableString<S> = DefaultIndirectObservableValue<S, String>
typealias DefaultIndirectObservableOptionalInt<S> = DefaultIndirectObservableValue<S, Int?>

fun booleanProperty(initial: Boolean) = property(initial)
fun intProperty(initial: Int) = property(initial)
fun optionalIntProperty(initial: Int?) = property(initial)
fun floatProperty(initial: Float) = property(initial)
fun stringProperty(initial: String) = property(initial)
fun colorProperty(initial: Color) = property(initial)
fun themeProperty(initial: Theme) = property(initial)
