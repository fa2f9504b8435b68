package uk.co.ixrerix.blokart

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import uk.co.ixrerix.blokart.model.*

class RulesTest : Base() {
    // The diagram covers rows 0 to height - 1 of an empty document.
    fun diagram(height: Int) = DiagramImpl(Document(""), 0, height - 1)
    fun DiagramImpl.box(top: Int, left: Int, bottom: Int, right: Int) = Box(this, top, left, bottom, right).also { add(it) }
    fun DiagramImpl.line(vararg points: Int) = Connection(this).also { connection ->
        for (i in points.indices step 2) {
            // Each point is a row and column pair. The flag alternates along the waypoints. It is
            // true on the even ones when the first segment keeps its row, and on the odd ones
            // otherwise.
            connection.waypoints.add(WaypointImpl(connection, points[i], points[i + 1], (points[0] == points[2]) == (i % 4 == 0)))
        }
        add(connection)
    }
    fun DiagramImpl.drawn() = draw().joinToString("\n")
    fun midLineMarkerDistances(horizontal: Int, vertical: Int) =
        BlokartSettings.run { minXDistanceForMidLineMarkers = horizontal; minYDistanceForMidLineMarkers = vertical }
    fun moveWithBoxes(enabled: Boolean) = BlokartSettings.run { moveLabelsWithBoxes = enabled; moveConnectionsWithBoxes = enabled }

    /** Line ends on a box's edges join it, crossing lines make ┼, free ends get caps. */
    @Test fun joins() {
        val diagram = diagram(7); diagram.box(2, 2, 4, 6)
        // Each group of four is a two-point line: row, column, row, column.
        listOf(0, 9, 6, 9, 0, 4, 2, 4, 4, 4, 6, 4, 3, 0, 3, 2, 3, 6, 3, 11).chunked(4).forEach { diagram.line(*it.toIntArray()) }
        assertEquals(
            """    ╷    ╷
    │    │
  ┌─┴─┐  │
╶─┤   ├──┼─╴
  └─┬─┘  │
    │    │
    ╵    ╵""", diagram.drawn()
        )
    }

    /** A line leaving a box joins its edge with a T of the edge's thickness and line style. */
    @Test fun joinStyles() {
        val thick = diagram(3); thick.box(0, 0, 1, 4).thickness = 1; thick.line(1, 2, 2, 2, 2, 5).thickness = 1
        assertEquals("┏━━━┓\n┗━┳━┛\n  ┗━━╸", thick.drawn())
        val dashed = diagram(3); dashed.box(0, 0, 2, 2).lineStyle = 2; dashed.line(1, 2, 1, 4)
        assertEquals("┌┄┐\n┊ ├─╴\n└┄┘", dashed.drawn())
    }

    /** An end meeting another end or a line keeps each arm's thickness, and meets a dashed line as a plain one. */
    @Test fun endCombinations() {
        val diagram = diagram(5)
        listOf(
            0, 3, 2, 3, 0, 1, 0, 1, 3, 1, 1, 3, 1, 6, 1, 0, 10, 2, 10, 0, 1, 10, 1, 13, 1, 1, 8, 1, 10, 0,
            0, 16, 2, 16, 0, 1, 16, 1, 19, 1, 1, 22, 1, 28, 0, 1, 25, 4, 25, 1, 0, 25, 1, 25, 1, 1, 31, 1, 34, 0, 1, 34, 1, 37, 0
        ).chunked(5).forEach { diagram.line(*it.take(4).toIntArray()).thickness = it[4] }
        // The seventh line becomes dashed, and the end meeting it still draws a plain join.
        diagram.connections[6].lineStyle = 1
        assertEquals(
            """   ╷      ╷     ╷        ╻
╺━━┿━━╸ ╶─┼━━╸  ┝━━╸  ╶──╂──╴  ╶─────╴
   ╵      ╵     ╵        ┃
                         ┃
                         ╹""", diagram.drawn()
        )
    }

    /** End markers point away; middle ones sit on segments at least the settings' lengths. */
    @Test fun markers() {
        val markers = BlockMetaData.lineMarkers; val diagram = diagram(4)
        diagram.line(0, 0, 0, 10, 3, 10).changeMarkers(markers[0], markers[0], markers[6])
        // This sets the shared settings. With 11 and 3, the 10-cell top segment is too short for
        // the middle marker, so it moves to the 3-row segment.
        val before = diagram.drawn(); midLineMarkerDistances(11, 3)
        // This puts the shared settings at 5 and 5 for later tests.
        val after = diagram.drawn(); midLineMarkerDistances(5, 5)
        assertEquals("◀────▶────┐\n          │\n          │\n          ⬤", before)
        assertEquals("◀─────────┐\n          ▼\n          │\n          ⬤", after)
    }

    /** Corners follow thickness and rounding; a filled box is a block of its fill. */
    @Test fun corners() {
        // These are five 2 by 2 boxes, 3 columns apart. Their thicknesses are 0, 1, 2, 0 and 1;
        // the fourth is rounded and the fifth filled.
        val diagram = diagram(2); for (i in 0..4) diagram.box(0, 3 * i, 1, 3 * i + 1).apply {
            thickness = i % 3; rounded = i == 3
            if (i == 4) fillProperty.value = '▒'
        }
        assertEquals("┌┐ ┏┓ ╔╗ ╭╮ ▒▒\n└┘ ┗┛ ╚╝ ╰╯ ▒▒", diagram.drawn())
    }

    /** Moving a box takes the label inside and the line end on its border, unless the options are off. */
    @Test fun moveWithBox() {
        val doc = Document("┌────┐\n│ hi ├──┐\n└────┘  │\n        ╵")
        // Undo returns the box, so the second move starts from the same text.
        doc.diagrams[0].boxes[0].move(0, 2); val together = doc.textDocument.text; doc.history.undo()
        // The options are shared settings, so they are turned back on for other tests.
        moveWithBoxes(false); doc.diagrams[0].boxes[0].move(0, 2); moveWithBoxes(true)
        assertEquals("  ┌────┐\n  │ hi ├┐\n  └────┘│\n        ╵", together)
        assertEquals("  ┌────┐\n  hi ╶─┼┐\n  └────┘│\n        ╵", doc.textDocument.text)
    }
}
