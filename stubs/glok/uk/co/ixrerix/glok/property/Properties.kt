// Stand-in for the glok toolkit: observable values, properties and their delegate providers.
package uk.co.ixrerix.glok.property

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import uk.co.ixrerix.glok.property.boilerplate.*

fun interface InvalidationListener {
    fun invalidated(observable: ObservableValue<*>)
}

fun interface ChangeListener<V> {
    fun changed(observable: ObservableValue<V>, old: V, new: V)
}

interface ObservableValue<V> {
    val value: V

    operator fun getValue(thisRef: Any?, property: KProperty<*>): V = value

    fun addListener(listener: InvalidationListener): InvalidationListener
    fun removeListener(listener: InvalidationListener)
    fun addChangeListener(listener: ChangeListener<V>): ChangeListener<V>

    /** The stand-in holds every listener strongly; its callers keep the listener objects anyway. */
    fun addWeakListener(listener: InvalidationListener) = addListener(listener)
    fun addWeakChangeListener(listener: ChangeListener<V>) = addChangeListener(listener)

    fun isNull(): ObservableBoolean = BooleanUnaryFunction(this) { it == null }
}

interface Property<V> : ObservableValue<V> {
    override var value: V
    val name: String

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        this.value = value
    }

    fun bindTo(other: ObservableValue<V>)
    fun unbind()
    fun bidirectionalBind(other: Property<V>)
    fun asReadOnly(): ObservableValue<V> = this
}

/** Holds the listeners, and tells them when [changed] is called with two different values. */
abstract class ObservableValueBase<V> : ObservableValue<V> {
    private val listeners = mutableListOf<InvalidationListener>()
    private val changeListeners = mutableListOf<ChangeListener<V>>()

    override fun addListener(listener: InvalidationListener) = listener.also { listeners.add(it) }
    override fun removeListener(listener: InvalidationListener) {
        listeners.remove(listener)
    }

    override fun addChangeListener(listener: ChangeListener<V>) = listener.also { changeListeners.add(it) }

    protected fun changed(old: V, new: V) {
        if (old == new) return
        for (l in listeners.toList()) l.invalidated(this)
        for (l in changeListeners.toList()) l.changed(this, old, new)
    }
}

/**
 * Shared by every settable property: binding one way follows the other value, binding both ways
 * first takes the other's value.
 */
abstract class PropertyBase<V> : ObservableValueBase<V>(), Property<V> {
    private var bound: Pair<ObservableValue<V>, InvalidationListener>? = null

    override fun bindTo(other: ObservableValue<V>) {
        unbind()
        value = other.value
        bound = other to other.addListener { value = other.value }
    }

    override fun unbind() {
        bound?.let { (other, listener) -> other.removeListener(listener) }
        bound = null
    }

    override fun bidirectionalBind(other: Property<V>) {
        value = other.value
        other.addListener { value = other.value }
        addListener { other.value = value }
    }
}

open class SimpleProperty<V>(initial: V, override val name: String = "") : PropertyBase<V>() {
    override var value = initial
        set(v) {
            val old = field
            field = v
            changed(old, v)
        }
}

/** A delegate provider: `val xProperty by property(v)` holds a property named "xProperty". */
class PropertyProvider<P>(private val create: (String) -> P) {
    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>) =
        create(property.name).let { ReadOnlyProperty<Any?, P> { _, _ -> it } }
}

fun <V> property(initial: V) = PropertyProvider { SimpleProperty(initial, it) }
