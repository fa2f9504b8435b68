// Stand-in for the glok toolkit: events, and where a handler runs among a node's others.
package uk.co.ixrerix.glok.event

open class Event {
    var isConsumed = false
        private set

    fun consume() {
        isConsumed = true
    }
}

/** [sceneX] and [sceneY] are in the coordinates of the scene's root. */
class MouseEvent(val sceneX: Float, val sceneY: Float, val isShiftDown: Boolean, val isControlDown: Boolean) : Event() {
    /** Swing already sends the drags and the release to the pressed component. */
    fun capture() {}
}

/** BEFORE handlers run ahead of the AFTER ones, which include a control's own. */
enum class HandlerCombination { BEFORE, AFTER }
