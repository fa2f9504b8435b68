package uk.co.ixrerix.blokart.model

import uk.co.ixrerix.blokart.BlokartSettings
import uk.co.ixrerix.blokart.model.history.ChangeProperty
import uk.co.ixrerix.blokart.model.history.GrowDiagramImpl
import uk.co.ixrerix.blokart.model.history.MoveShapeImpl
import uk.co.ixrerix.glok.history.Change
import uk.co.ixrerix.glok.property.Property
import uk.co.ixrerix.glok.property.SimpleProperty
import uk.co.ixrerix.glok.property.boilerplate.ObservableString
import uk.co.ixrerix.glok.property.boilerplate.booleanProperty
import uk.co.ixrerix.glok.property.boilerplate.intProperty
import kotlin.math.max

/**
 * Something drawn in a [Diagram]. Rows and columns are relative to the diagram's first row.
 * Undoable methods change the shape through history changes.
 */
abstract class Shape(val diagram: Diagram) {

    abstract fun controlPoints(): List<ControlPoint>
    abstract fun leftColumn(): Int
    abstract fun rightColumn(): Int
    abstract fun topRow(): Int
    abstract fun bottomRow(): Int
    abstract fun isTouching(row: Int, column: Int): Boolean
    open fun canMoveControlPoint(point: ControlPoint, row: Int, column: Int) = true

    /**
     * Moves the shape without recording a change.
     */
    abstract fun translate(rowDelta: Int, columnDelta: Int)

    internal abstract fun draw(grid: Grid)
    protected abstract fun describe(): String

    private val description = SimpleProperty("")

    /**
     * Brought up to date when read, and whenever the diagram is drawn.
     */
    val observableDescription: ObservableString
        get() = description.also { refreshDescription() }

    internal fun refreshDescription() {
        description.value = describe()
    }

    /**
     * Moves the shape as one undoable change, like dragging it: a box takes the labels inside it
     * and the ends of connections on its border (as the settings say), the shape stays right of
     * column 0, and the diagram grows at the top or the bottom when needed.
     */
    fun move(rowDelta: Int, columnDelta: Int) {
        // Clamped so the left column stays at least 0: with left 3, a delta of -5 becomes -3.
        val columns = max(columnDelta, -leftColumn())
        // A move clamped to nothing records no change.
        if (rowDelta == 0 && columns == 0) return
        val box = this as? Box
        // Labels and ends are chosen at the old position, before the move.
        val labels = if (box != null && BlokartSettings.moveLabelsWithBoxes) diagram.labels.filter { box.contains(it) } else emptyList()
        val ends = if (box != null && BlokartSettings.moveConnectionsWithBoxes) box.touchingWaypoints() else emptyList()
        val top = topRow() + rowDelta
        // Rows needed below: with height 10, bottom row 8 and a delta of 3, it is 11 - 10 + 1 = 2.
        val grow = bottomRow() + rowDelta - diagram.height + 1
        diagram.record(
            "Move", *listOfNotNull(
                if (top < 0) GrowDiagramImpl(diagram, true, -top) else if (grow > 0) GrowDiagramImpl(diagram, false, grow) else null,
                MoveShapeImpl(this, rowDelta, columns, labels, ends)
            ).toTypedArray()
        )
    }
}

/**
 * Applies [changes] as one batch, or adds them to the batch already open.
 */
internal fun Diagram.record(label: String, vararg changes: Change) {
    val history = document.history
    // With a batch already open, the changes join it and the caller that opened it ends it.
    val open = history.currentBatch()
    val batch = open ?: history.beginBatch(label)
    changes.forEach { batch.addChange(it) }
    if (open == null) history.endBatch()
}

/**
 * Sets properties of this shape as one undoable change, leaving out those already at their value.
 */
internal fun <V> Shape.change(label: String, vararg values: Pair<Property<V>, V>) = diagram.record(
    label, *values.filter { (property, value) -> property.value != value }
        .map { (property, value) -> ChangeProperty(this, property, value) }.toTypedArray()
)

interface ControlPoint {
    val shape: Shape
    val row: Int
    val column: Int
}

/**
 * A corner of [shape]: 0 top left, 1 top right, 2 bottom left, 3 bottom right.
 */
class CornerControlPoint(override val shape: Box, val index: Int) : ControlPoint {
    override val row get() = if (index < 2) shape.top else shape.bottom
    override val column get() = if (index % 2 == 0) shape.left else shape.right
}

abstract class BoxOrConnection(diagram: Diagram) : Shape(diagram) {

    /** 0 thin, 1 thick, 2 double. */
    val thicknessProperty by intProperty(0)
    var thickness by thicknessProperty

    /** 0 solid, 1 and 2 dashed. */
    val lineStyleProperty by intProperty(0)
    var lineStyle by lineStyleProperty

    val roundedProperty by booleanProperty(false)
    var rounded by roundedProperty

    fun changeThickness(thickness: Int) = change("Thickness", thicknessProperty to thickness)
    fun changeLineStyle(lineStyle: Int) = change("Line style", lineStyleProperty to lineStyle)
    fun changeRounded(rounded: Boolean) = change("Rounded", roundedProperty to rounded)

    protected fun block(prototype: Char) =
        BlockMetaData.basicBlocksByChar.getValue(prototype).charFor(thickness, rounded, lineStyle)

    protected fun corner(top: Boolean, left: Boolean) = BlockMetaData.basicBlocksByChar.values
        .first { it is CornerBlock && it.top == top && it.left == left }.charFor(thickness, rounded, lineStyle)
}

/**
 * Several shapes of one diagram, acting together.
 */
class ShapeGroup(diagram: Diagram) : Shape(diagram) {

    val shapes = mutableListOf<Shape>()

    override fun controlPoints() = shapes.flatMap { it.controlPoints() }
    /**
     * An empty group reports 0 for every bound.
     */
    override fun leftColumn() = shapes.minOfOrNull { it.leftColumn() } ?: 0
    override fun rightColumn() = shapes.maxOfOrNull { it.rightColumn() } ?: 0
    override fun topRow() = shapes.minOfOrNull { it.topRow() } ?: 0
    override fun bottomRow() = shapes.maxOfOrNull { it.bottomRow() } ?: 0
    override fun isTouching(row: Int, column: Int) = shapes.any { it.isTouching(row, column) }
    override fun translate(rowDelta: Int, columnDelta: Int) = shapes.forEach { it.translate(rowDelta, columnDelta) }
    override fun draw(grid: Grid) = shapes.forEach { it.draw(grid) }
    override fun describe() = "Group of ${shapes.size} shapes"
}

/**
 * The cells that a diagram is drawn onto. A character drawn onto another becomes their
 * combination, where [BlockMetaData] has one. Cells outside the grid are ignored.
 */
internal class Grid(height: Int, width: Int) {

    val rows = Array(height) { CharArray(width) { ' ' } }

    fun put(row: Int, column: Int, c: Char) {
        val cells = rows.getOrNull(row) ?: return
        if (column !in cells.indices) return
        // A cell holding a known block character asks it to combine with c; otherwise c replaces
        // the cell.
        cells[column] = BlockMetaData.variationsByChar[cells[column]]?.combinedWith(c) ?: c
    }
}
