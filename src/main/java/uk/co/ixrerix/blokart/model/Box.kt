/*
 * Keeps a box as four edge coordinates and draws it into a Grid, either as an outline or as a
 * solid fill. Its corner control points are indexed 0 to 3: an index below 2 is on the top edge
 * and an even index on the left edge, so 0 is top-left and 3 is bottom-right. canMoveControlPoint
 * and moveCorner both read this code.
 */
package uk.co.ixrerix.blokart.model

import uk.co.ixrerix.blokart.model.history.TouchingWaypoint
import uk.co.ixrerix.glok.property.property

/**
 * A rectangle of lines, or, while [fillProperty] holds a background character, a rectangle of
 * that character without lines.
 */
class Box(diagram: Diagram, topRow: Int, leftColumn: Int, bottomRow: Int, rightColumn: Int) : BoxOrConnection(diagram) {

    var top = topRow
    var left = leftColumn
    var bottom = bottomRow
    var right = rightColumn

    val fillProperty by property<Char?>(null)

    private val corners = List(4) { CornerControlPoint(this, it) }

    override fun controlPoints() = corners
    override fun leftColumn() = left
    override fun rightColumn() = right
    override fun topRow() = top
    override fun bottomRow() = bottom
    override fun isTouching(row: Int, column: Int) = row in top..bottom && column in left..right

    /**
     * A corner cannot move onto or past the opposite side.
     */
    override fun canMoveControlPoint(point: ControlPoint, row: Int, column: Int): Boolean {
        // A point of another kind, or one belonging to another shape, gives false.
        val index = (point as? CornerControlPoint)?.takeIf { it.shape === this }?.index ?: return false
        // For example, with top 2 and left 5, corner 3 may move only to a row above 2 and a column
        // above 5, so a box keeps at least two rows and two columns.
        return (if (index < 2) row < bottom else row > top) && (if (index % 2 == 0) column < right else column > left)
    }

    /**
     * Sets the edges without any check; the limits are held in canMoveControlPoint.
     */
    internal fun moveCorner(index: Int, row: Int, column: Int) {
        if (index < 2) top = row else bottom = row
        if (index % 2 == 0) left = column else right = column
    }

    override fun translate(rowDelta: Int, columnDelta: Int) {
        top += rowDelta
        bottom += rowDelta
        left += columnDelta
        right += columnDelta
    }

    /**
     * Whether [shape] lies inside this box's border.
     */
    fun contains(shape: Shape) = shape.topRow() > top && shape.bottomRow() < bottom &&
            shape.leftColumn() > left && shape.rightColumn() < right

    /**
     * True for outline cells only, not for the interior.
     */
    private fun onBorder(row: Int, column: Int) =
        isTouching(row, column) && (row == top || row == bottom || column == left || column == right)

    /**
     * The end waypoints of connections that lie on this box's border.
     */
    fun touchingWaypoints() = diagram.allShapes.flatten().filterIsInstance<Connection>().flatMap { connection ->
        listOfNotNull(connection.waypoints.firstOrNull(), connection.waypoints.lastOrNull()).distinct()
            .filter { onBorder(it.row, it.column) }.map { TouchingWaypoint(connection, it as WaypointImpl) }
    }

    fun changeFill(fill: Char?) = change("Fill", fillProperty to fill)

    override fun draw(grid: Grid) {
        val fill = fillProperty.value
        // A fill covers every cell, border included, and returns before any line is drawn.
        if (fill != null) {
            for (row in top..bottom) for (column in left..right) grid.put(row, column, fill)
            return
        }
        val horizontal = block('─')
        val vertical = block('│')
        // until leaves out the corner cells, which the corner characters fill last.
        for (column in left + 1 until right) {
            grid.put(top, column, horizontal)
            grid.put(bottom, column, horizontal)
        }
        for (row in top + 1 until bottom) {
            grid.put(row, left, vertical)
            grid.put(row, right, vertical)
        }
        grid.put(top, left, corner(top = true, left = true))
        grid.put(top, right, corner(top = true, left = false))
        grid.put(bottom, left, corner(top = false, left = true))
        grid.put(bottom, right, corner(top = false, left = false))
    }

    /**
     * Sizes count cells inclusively; for example, top 2 and bottom 4 give 3 rows.
     */
    override fun describe() = "Box ${bottom - top + 1}x${right - left + 1} at $top,$left"
}
