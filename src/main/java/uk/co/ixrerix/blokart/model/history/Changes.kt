package uk.co.ixrerix.blokart.model.history

import uk.co.ixrerix.blokart.model.Box
import uk.co.ixrerix.blokart.model.Connection
import uk.co.ixrerix.blokart.model.CornerControlPoint
import uk.co.ixrerix.blokart.model.Diagram
import uk.co.ixrerix.blokart.model.DiagramImpl
import uk.co.ixrerix.blokart.model.Shape
import uk.co.ixrerix.blokart.model.ShapeGroup
import uk.co.ixrerix.blokart.model.WaypointImpl
import uk.co.ixrerix.blokart.model.record
import uk.co.ixrerix.glok.history.Change
import uk.co.ixrerix.glok.property.Property

interface DiagramChange : Change {
    val diagram: Diagram
}

interface NewShape : DiagramChange

/**
 * A change to the shapes of [diagram]: applies itself, then tells the document.
 */
abstract class ShapeChange(override val diagram: Diagram) : DiagramChange {
    protected abstract fun apply(isUndo: Boolean)

    override fun redo() = applyAndFire(false)
    override fun undo() = applyAndFire(true)

    private fun applyAndFire(isUndo: Boolean) {
        apply(isUndo)
        diagram.document.fireChange(this, isUndo)
    }
}

class NewShapeImpl(val shape: Shape) : ShapeChange(shape.diagram), NewShape {
    override fun apply(isUndo: Boolean) = (diagram as DiagramImpl).run { if (isUndo) remove(shape) else add(shape) }

    /**
     * Applies this change as one batch.
     */
    fun now() = diagram.record("New shape", this)
}

/**
 * Removes [shape] (each shape of a group); undoing puts each back at its old place.
 */
class DeleteShape(val shape: Shape) : ShapeChange(shape.diagram) {
    private val impl = diagram as DiagramImpl
    /**
     * Sorted by old index, so putting them back lowest first restores each one: indices 2 then 5.
     */
    private val places = ((shape as? ShapeGroup)?.shapes ?: listOf(shape)).map { it to impl.indexOf(it) }.sortedBy { it.second }

    /**
     * add clamps each index to the list's size.
     */
    override fun apply(isUndo: Boolean) = if (isUndo) places.forEach { (s, i) -> impl.add(s, i) } else impl.remove(shape)
}

/**
 * Sets [property] of a shape to [new].
 */
class ChangeProperty<V>(shape: Shape, private val property: Property<V>, private val new: V) : ShapeChange(shape.diagram) {
    /**
     * The old value is read when the change is built, so it must be built before the property is
     * set.
     */
    private val old = property.value
    override fun apply(isUndo: Boolean) {
        property.value = if (isUndo) old else new
    }
}

class Reverse(val connection: Connection) : ShapeChange(connection.diagram) {
    /**
     * Undo does the same as redo: reversing twice restores the order.
     */
    override fun apply(isUndo: Boolean) = connection.reverseNow()
}

/**
 * An end of a connection, which moves with the box it touches.
 */
class TouchingWaypoint(val connection: Connection, val waypoint: WaypointImpl)

/**
 * Moves [shape] and [additionalShapes], and the [touchingWaypoints] (with their neighbours kept
 * straight).
 */
class MoveShapeImpl(
    val shape: Shape, val rowDelta: Int, val columnDelta: Int,
    val additionalShapes: List<Shape>, val touchingWaypoints: List<TouchingWaypoint>
) : ShapeChange(shape.diagram) {

    override fun apply(isUndo: Boolean) {
        val rows = if (isUndo) -rowDelta else rowDelta
        val columns = if (isUndo) -columnDelta else columnDelta
        shape.translate(rows, columns)
        additionalShapes.forEach { it.translate(rows, columns) }
        // Every target is worked out before any waypoint moves, since moving one also moves its
        // neighbours.
        touchingWaypoints.map { Triple(it, it.waypoint.row + rows, it.waypoint.column + columns) }
            .forEach { (t, row, column) -> t.connection.moveWaypoint(t.waypoint, row, column) }
    }
}

class MoveBoxCornerImpl(val box: Box, val corner: CornerControlPoint, val row: Int, val column: Int) : ShapeChange(box.diagram) {
    /**
     * Read when the change is built, before the corner moves.
     */
    private val oldRow = corner.row
    private val oldColumn = corner.column

    override fun apply(isUndo: Boolean) =
        if (isUndo) box.moveCorner(corner.index, oldRow, oldColumn) else box.moveCorner(corner.index, row, column)
}

/**
 * Moves [waypoint] and its neighbours, which keep their segments straight, so moving it back
 * undoes it.
 */
class MoveWaypointImpl(val connection: Connection, val waypoint: WaypointImpl, val row: Int, val column: Int) :
    ShapeChange(connection.diagram) {
    private val oldRow = waypoint.row
    private val oldColumn = waypoint.column

    override fun apply(isUndo: Boolean) =
        if (isUndo) connection.moveWaypoint(waypoint, oldRow, oldColumn) else connection.moveWaypoint(waypoint, row, column)
}

/**
 * Adds two waypoints where [waypoint] is (after it when it is the first): the one further from
 * it keeps the line's corner there while it is dragged on. The flags stay alternating.
 */
class AddBendImpl(val connection: Connection, val waypoint: WaypointImpl) : ShapeChange(connection.diagram) {
    private val first = connection.waypoints.indexOf(waypoint) == 0
    private val added = listOf(waypoint.flag != first, waypoint.flag == first)
        .map { WaypointImpl(connection, waypoint.row, waypoint.column, it) }

    override fun apply(isUndo: Boolean) {
        if (isUndo) {
            connection.waypoints.removeAll(added)
        } else {
            // After the first waypoint, otherwise before the waypoint.
            connection.waypoints.addAll(connection.waypoints.indexOf(waypoint) + if (first) 1 else 0, added)
        }
    }
}

/**
 * After a drag, drops the zero-length segments of [connection] (keeping at least two waypoints),
 * so that the flags still alternate.
 */
class PostMoveWaypoint(val connection: Connection) : ShapeChange(connection.diagram) {
    private val old = connection.waypoints.toList()
    private val new = old.toMutableList().apply {
        var i = 0
        // Never goes below two waypoints.
        while (size > 2 && i < size - 1) {
            if (get(i).row == get(i + 1).row && get(i).column == get(i + 1).column) {
                when {
                    i == 0 -> removeAt(0)
                    i == size - 2 -> removeAt(i + 1)
                    // The segments before and after are in line: both ends of the gap go.
                    else -> repeat(2) { removeAt(i) }
                }
                // Steps back to compare the waypoint now next to the one before.
                i = maxOf(i - 1, 0)
            } else {
                i++
            }
        }
    }

    override fun apply(isUndo: Boolean) {
        connection.waypoints.clear()
        connection.waypoints.addAll(if (isUndo) old else new)
    }
}
