/*
 * Models a line as ordered waypoints joined by straight segments and draws it into a Grid. Each
 * waypoint's flag gives the direction of its outgoing segment; moveWaypoint uses it to drag
 * neighbours along one axis, and reverseNow shifts the flags along when the order flips. draw
 * removes repeated points, then places segments, joints, end caps or end markers, and middle
 * markers, in that order. Marker changes go through changeMarkers, and reverse records a Reverse
 * step in the diagram.
 */
package uk.co.ixrerix.blokart.model

import uk.co.ixrerix.blokart.BlokartSettings
import uk.co.ixrerix.blokart.model.history.Reverse
import uk.co.ixrerix.glok.property.property
import uk.co.ixrerix.glok.scene.Side
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

interface Waypoint : ControlPoint {
    /**
     * Whether the segment leaving this waypoint is horizontal.
     */
    val flag: Boolean
}

/**
 * Connection casts its waypoints to this class to change them, so each one in waypoints must be a
 * WaypointImpl.
 */
class WaypointImpl(override val shape: Connection, override var row: Int, override var column: Int, override var flag: Boolean) : Waypoint

/**
 * A line through [waypoints]. Every segment is straight, and the flags of the waypoints alternate.
 */
class Connection(diagram: Diagram) : BoxOrConnection(diagram) {

    val waypoints = mutableListOf<Waypoint>()

    val startMarkerProperty by property<LineMarker?>(null)
    val midMarkerProperty by property<LineMarker?>(null)
    val endMarkerProperty by property<LineMarker?>(null)

    override fun controlPoints() = waypoints.toList()
    override fun leftColumn() = waypoints.minOfOrNull { it.column } ?: 0
    override fun rightColumn() = waypoints.maxOfOrNull { it.column } ?: 0
    override fun topRow() = waypoints.minOfOrNull { it.row } ?: 0
    override fun bottomRow() = waypoints.maxOfOrNull { it.row } ?: 0

    /**
     * Because segments are straight, each pair's bounding rectangle is exactly the segment's
     * cells.
     */
    override fun isTouching(row: Int, column: Int) = waypoints.zipWithNext().any { (a, b) ->
        row in min(a.row, b.row)..max(a.row, b.row) && column in min(a.column, b.column)..max(a.column, b.column)
    }

    override fun translate(rowDelta: Int, columnDelta: Int) = waypoints.forEach {
        it as WaypointImpl
        it.row += rowDelta
        it.column += columnDelta
    }

    /**
     * Moves [waypoint], and its neighbours along one axis so that their segments stay straight.
     */
    internal fun moveWaypoint(waypoint: WaypointImpl, row: Int, column: Int) {
        // The previous waypoint's own flag says how its segment reaches this one: horizontal means
        // it takes the new row, otherwise the new column. The next waypoint follows this
        // waypoint's flag. For example, a flag of true and a move to row 7 set the next waypoint's
        // row to 7.
        val index = waypoints.indexOf(waypoint)
        waypoint.row = row
        waypoint.column = column
        (waypoints.getOrNull(index - 1) as WaypointImpl?)?.let { if (it.flag) it.row = row else it.column = column }
        (waypoints.getOrNull(index + 1) as WaypointImpl?)?.let { if (waypoint.flag) it.row = row else it.column = column }
    }

    /**
     * Reverses the waypoints and their flags, so that the markers change ends, without recording a
     * change. [keepMarkers] swaps the start and end markers too, so that only the middle one turns.
     */
    internal fun reverseNow(keepMarkers: Boolean = false) {
        val flags = waypoints.map { it.flag }
        waypoints.reverse()
        // New waypoint i was old waypoint n-1-i, and its outgoing segment was the old one leaving
        // n-2-i, so it takes that flag; the last waypoint gets !flags.first(). For example, [true,
        // false, true] becomes [false, true, false].
        waypoints.forEachIndexed { i, w -> (w as WaypointImpl).flag = flags.getOrNull(flags.size - 2 - i) ?: !flags.first() }
        // The also swap reads end's value before overwriting it, then gives start end's old value.
        if (keepMarkers) startMarkerProperty.value = endMarkerProperty.value.also { endMarkerProperty.value = startMarkerProperty.value }
    }

    fun reverse() = diagram.record("Reverse", Reverse(this))

    fun changeMarkers(start: LineMarker?, mid: LineMarker?, end: LineMarker?) =
        change("Line markers", startMarkerProperty to start, midMarkerProperty to mid, endMarkerProperty to end)

    override fun draw(grid: Grid) {
        // Consecutive duplicate points are dropped so that no segment has zero length, which side
        // would read as TOP.
        val points = waypoints.map { it.row to it.column }.fold(mutableListOf<Pair<Int, Int>>()) { list, p ->
            list.apply { if (lastOrNull() != p) add(p) }
        }
        if (points.size < 2) return
        val horizontal = block('─')
        val vertical = block('│')
        for ((a, b) in points.zipWithNext()) {
            // The same row means a horizontal segment; the loops skip both end cells, which are
            // left for joints and caps.
            if (a.first == b.first) {
                for (column in min(a.second, b.second) + 1 until max(a.second, b.second)) grid.put(a.first, column, horizontal)
            } else {
                for (row in min(a.first, b.first) + 1 until max(a.first, b.first)) grid.put(row, a.second, vertical)
            }
        }
        // Each inner point is drawn from the sides its neighbours lie on; for example, a previous
        // point to the left and a next point below give {LEFT, BOTTOM}, and so corner(top = true,
        // left = false).
        for (i in 1 until points.size - 1) {
            val sides = setOf(side(points[i], points[i - 1]), side(points[i], points[i + 1]))
            val c = when {
                sides.all { it == Side.LEFT || it == Side.RIGHT } -> horizontal
                sides.all { it == Side.TOP || it == Side.BOTTOM } -> vertical
                else -> corner(top = Side.BOTTOM in sides, left = Side.RIGHT in sides)
            }
            grid.put(points[i].first, points[i].second, c)
        }
        drawEnd(grid, points[0], points[1], startMarkerProperty.value)
        drawEnd(grid, points.last(), points[points.size - 2], endMarkerProperty.value)
        val mid = midMarkerProperty.value ?: return
        for ((a, b) in points.zipWithNext()) {
            // For example, with a minimum of 4, ends at columns 2 and 6 qualify, and the marker
            // goes at column 4, facing from a toward b.
            val long = if (a.first == b.first) abs(a.second - b.second) >= BlokartSettings.minXDistanceForMidLineMarkers
            else abs(a.first - b.first) >= BlokartSettings.minYDistanceForMidLineMarkers
            if (long) grid.put((a.first + b.first) / 2, (a.second + b.second) / 2, mid.charFor(side(a, b)))
        }
    }

    /**
     * An end cap where the line goes from [end] towards [next], or a marker pointing away.
     */
    private fun drawEnd(grid: Grid, end: Pair<Int, Int>, next: Pair<Int, Int>, marker: LineMarker?) {
        val side = side(end, next)
        // side points inward along the line, so a marker is drawn for the opposite side; without a
        // marker, the end cap for side is matched to the line's thickness, rounded and lineStyle.
        val c = marker?.charFor(opposite(side))
            ?: BlockMetaData.endCapsBySide.getValue(side).charFor(thickness, rounded, lineStyle)
        grid.put(end.first, end.second, c)
    }

    /**
     * Columns are compared first, so a point both to the right and below counts as RIGHT; equal
     * points give TOP.
     */
    private fun side(from: Pair<Int, Int>, to: Pair<Int, Int>) = when {
        to.second > from.second -> Side.RIGHT
        to.second < from.second -> Side.LEFT
        to.first > from.first -> Side.BOTTOM
        else -> Side.TOP
    }

    /**
     * Takes the entry two places on in Side.entries, wrapping after four.
     */
    private fun opposite(side: Side) = Side.entries[(side.ordinal + 2) % 4]

    override fun describe() = "Line with ${waypoints.size} waypoints"
}
