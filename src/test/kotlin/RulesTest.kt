package uk.co.ixrerix.blokart

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import uk.co.ixrerix.blokart.model.*

class RulesTest : Base() {
    fun d(h: Int) = DiagramImpl(Document(""), 0, h - 1)
    fun DiagramImpl.box(t: Int, l: Int, b: Int, r: Int) = Box(this, t, l, b, r).also { add(it) }
    fun DiagramImpl.line(vararg p: Int) = Connection(this).also { c ->
        for (i in p.indices step 2) c.waypoints.add(WaypointImpl(c, p[i], p[i + 1], (p[0] == p[2]) == (i % 4 == 0)))
        add(c)
    }
    fun DiagramImpl.s() = draw().joinToString("\n")
    fun mid(x: Int, y: Int) = BlokartSettings.run { minXDistanceForMidLineMarkers = x; minYDistanceForMidLineMarkers = y }
    fun opts(b: Boolean) = BlokartSettings.run { moveLabelsWithBoxes = b; moveConnectionsWithBoxes = b }

    /** Line ends on a box's edges join it, crossing lines make ┼, free ends get caps. */
    @Test fun joins() {
        val d = d(7); d.box(2, 2, 4, 6)
        listOf(0, 9, 6, 9, 0, 4, 2, 4, 4, 4, 6, 4, 3, 0, 3, 2, 3, 6, 3, 11).chunked(4).forEach { d.line(*it.toIntArray()) }
        assertEquals(
            """    ╷    ╷
    │    │
  ┌─┴─┐  │
╶─┤   ├──┼─╴
  └─┬─┘  │
    │    │
    ╵    ╵""", d.s()
        )
    }

    /** A line leaving a box joins its edge with a T of the edge's thickness and line style. */
    @Test fun joinStyles() {
        val d = d(3); d.box(0, 0, 1, 4).thickness = 1; d.line(1, 2, 2, 2, 2, 5).thickness = 1
        assertEquals("┏━━━┓\n┗━┳━┛\n  ┗━━╸", d.s())
        val e = d(3); e.box(0, 0, 2, 2).lineStyle = 2; e.line(1, 2, 1, 4)
        assertEquals("┌┄┐\n┊ ├─╴\n└┄┘", e.s())
    }

    /** End markers point away; middle ones sit on segments at least the settings' lengths. */
    @Test fun markers() {
        val m = BlockMetaData.lineMarkers; val d = d(4)
        d.line(0, 0, 0, 10, 3, 10).changeMarkers(m[0], m[0], m[6])
        val a = d.s(); mid(11, 3)
        val b = d.s(); mid(5, 5)
        assertEquals("◀────▶────┐\n          │\n          │\n          ⬤", a)
        assertEquals("◀─────────┐\n          ▼\n          │\n          ⬤", b)
    }

    /** Corners follow thickness and rounding; a filled box is a block of its fill. */
    @Test fun corners() {
        val d = d(2); for (i in 0..4) d.box(0, 3 * i, 1, 3 * i + 1).apply {
            thickness = i % 3; rounded = i == 3
            if (i == 4) fillProperty.value = '▒'
        }
        assertEquals("┌┐ ┏┓ ╔╗ ╭╮ ▒▒\n└┘ ┗┛ ╚╝ ╰╯ ▒▒", d.s())
    }

    /** Moving a box takes the label inside and the line end on its border, unless the options are off. */
    @Test fun moveWithBox() {
        val doc = Document("┌────┐\n│ hi ├──┐\n└────┘  │\n        ╵")
        doc.diagrams[0].boxes[0].move(0, 2); val a = doc.textDocument.text; doc.history.undo()
        opts(false); doc.diagrams[0].boxes[0].move(0, 2); opts(true)
        assertEquals("  ┌────┐\n  │ hi ├┐\n  └────┘│\n        ╵", a)
        assertEquals("  ┌────┐\n  hi ╶─┼┐\n  └────┘│\n        ╵", doc.textDocument.text)
    }
}
