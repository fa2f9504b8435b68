// Stand-in for the glok toolkit: values computed from other values, and indirections.
package uk.co.ixrerix.glok.property

/** Eager: recomputes whenever a source changes, and tells its listeners when the result differs. */
open class DerivedValue<V>(sources: List<ObservableValue<*>>, compute: () -> V) : ObservableValueBase<V>() {
    final override var value: V = compute()
        private set

    init {
        for (source in sources) {
            source.addListener {
                val old = value
                value = compute()
                changed(old, value)
            }
        }
    }
}

class UnaryFunction<A, V>(a: ObservableValue<A>, f: (A) -> V) : DerivedValue<V>(listOf(a), { f(a.value) })

class BinaryFunction<A, B, V>(a: ObservableValue<A>, b: ObservableValue<B>, f: (A, B) -> V) :
    DerivedValue<V>(listOf(a, b), { f(a.value, b.value) })

class TernaryFunction<A, B, C, V>(a: ObservableValue<A>, b: ObservableValue<B>, c: ObservableValue<C>, f: (A, B, C) -> V) :
    DerivedValue<V>(listOf(a, b, c), { f(a.value, b.value, c.value) })

/**
 * Follows the value that [pick] chooses for the source's current value, and writes through to it
 * when that is a [Property].
 */
open class IndirectValue<S, V>(source: ObservableValue<S>, pick: (S) -> ObservableValue<V>) : PropertyBase<V>() {
    private var target = pick(source.value)
    private var last = target.value
    private val follow = InvalidationListener { fire() }

    @Suppress("UNCHECKED_CAST")
    override var value: V
        get() = target.value
        set(v) {
            (target as Property<V>).value = v
        }

    override val name get() = ""

    init {
        target.addListener(follow)
        source.addListener {
            target.removeListener(follow)
            target = pick(source.value)
            target.addListener(follow)
            fire()
        }
    }

    private fun fire() {
        val old = last
        last = target.value
        changed(old, last)
    }
}

class IndirectProperty<S, V>(source: ObservableValue<S>, pick: (S) -> Property<V>) : IndirectValue<S, V>(source, pick)

/** While the source's value is null, the value is [default]. */
class DefaultIndirectObservableValue<S, V>(source: ObservableValue<S?>, default: V, pick: (S & Any) -> ObservableValue<V>) :
    IndirectValue<S?, V>(source, { s -> s?.let { pick(it) } ?: SimpleProperty(default) })

class DefaultIndirectProperty<S, V>(source: ObservableValue<S?>, default: Property<V>, pick: (S & Any) -> Property<V>) :
    IndirectValue<S?, V>(source, { s -> s?.let { pick(it) } ?: default })
