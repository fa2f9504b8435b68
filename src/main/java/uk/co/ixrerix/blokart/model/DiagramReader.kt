package uk.co.ixrerix.blokart.model

import uk.co.ixrerix.glok.scene.Side

/**
 * Reads a diagram's rows into shapes, the inverse of drawing them. A side is the bit
 * `1 shl Side.ordinal` (1 top, 2 right, 4 bottom, 8 left); a cell's arms are the sides that its
 * line character joins.
 */
internal class DiagramReader(private val diagram: DiagramImpl, rows: List<String>) {

    /**
     * The rows with the prefix blanked, padded to one width.
     */
    private val grid = rows.map { " ".repeat(diagram.prefix.length) + it.drop(diagram.prefix.length) }
        .let { blanked -> blanked.map { it.padEnd(blanked.maxOf { row -> row.length }).toCharArray() } }
    private val width = grid.firstOrNull()?.size ?: 0

    /**
     * Arms of box borders, which are no part of a line.
     */
    private val boxArms = Array(grid.size) { IntArray(width) }

    /**
     * Arms that a traced connection went through.
     */
    private val seen = Array(grid.size) { IntArray(width) }

    /**
     * Cells that a box or connection explains: the others are labels.
     */
    private val used = Array(grid.size) { BooleanArray(width) }

    fun read() {
        // Filled boxes go first, so their cells are used before boxes and lines are looked for.
        cells { r, c -> if (kind(r, c) == '░' && !used[r][c]) fill(r, c) }
        cells { r, c -> if (kind(r, c) == '┌' && !used[r][c]) box(r, c) }
        // Connections from their ends, then those between T pieces on other lines.
        cells { r, c -> lineArms(r, c).let { if (it.countOneBits() == 1) trace(r, c, it) } }
        cells { r, c -> lineArms(r, c).let { arms -> if (arms.countOneBits() == 3) sides.forEach { if (arms and it != 0) trace(r, c, it) } } }
        // Words separated by single spaces make one label.
        cells { r, c ->
            if (free(r, c)) {
                var end = c + 1
                // One space between words joins them and two end the label: "a b  c" gives "a b"
                // and "c".
                while (free(r, end) || at(r, end) == ' ' && free(r, end + 1)) end++
                for (column in c until end) used[r][column] = true
                diagram.add(DiagramLabel(diagram, r, c, String(grid[r], c, end - c)))
            }
        }
    }

    private inline fun cells(action: (Int, Int) -> Unit) {
        for (r in grid.indices) for (c in 0 until width) action(r, c)
    }

    private fun at(r: Int, c: Int) = grid.getOrNull(r)?.getOrNull(c) ?: ' '

    private fun free(r: Int, c: Int) = at(r, c) != ' ' && !used[r][c]

    /**
     * The prototype of the cell's block, or a space.
     */
    private fun kind(r: Int, c: Int) = BlockMetaData.variationsByChar[at(r, c)]?.basicBlock?.prototype ?: ' '

    private fun marker(r: Int, c: Int) = BlockMetaData.lineMarkersByChar[at(r, c)]

    /**
     * Whether a label may cover the cell: it holds no line drawing, nor a space but between two such.
     */
    private fun inLabel(r: Int, c: Int, space: Boolean = true): Boolean =
        if (at(r, c) == ' ') space && inLabel(r, c - 1, false) && inLabel(r, c + 1, false) else kind(r, c) !in ARMS

    /**
     * A ┬ on a top border has arms 14, less the border's 10, which leaves 4: only its bottom arm
     * starts a line.
     */
    private fun arms(r: Int, c: Int) = (ARMS[kind(r, c)] ?: 0) and (boxArms.getOrNull(r)?.getOrNull(c) ?: 0).inv()

    /**
     * The cell's arms that are no part of a box. A marker joins the neighbours that point at it.
     */
    private fun lineArms(r: Int, c: Int) =
        if (marker(r, c) == null) arms(r, c) else sides.filter { arms(r + dr(it), c + dc(it)) and opposite(it) != 0 }.sum()

    /**
     * Whether a line goes on, not yet traced, from the cell to its neighbour on [side].
     */
    private fun leads(r: Int, c: Int, side: Int) = lineArms(r + dr(side), c + dc(side)) and opposite(side) != 0 &&
            seen[r + dr(side)][c + dc(side)] and opposite(side) == 0

    /**
     * A filled box: the largest rectangle of one background character from its top left.
     */
    private fun fill(r: Int, c: Int) {
        fun same(row: Int, column: Int) = at(row, column) == grid[r][c] && !used[row][column]
        var right = c
        while (same(r, right + 1)) right++
        var bottom = r
        while ((c..right).all { same(bottom + 1, it) }) bottom++
        if (right == c || bottom == r) return
        for (row in r..bottom) for (column in c..right) used[row][column] = true
        diagram.add(Box(diagram, r, c, bottom, right).also { it.fillProperty.value = grid[r][c] })
    }

    /**
     * A box from its top left corner, when its other corners close a rectangle whose edges hold
     * no space outside a label.
     */
    private fun box(r: Int, c: Int) {
        // Only the nearest ┐ and the nearest └ are tried.
        val right = (c + 1 until width).firstOrNull { kind(r, it) == '┐' } ?: return
        val bottom = (r + 1 until grid.size).firstOrNull { kind(it, c) == '└' } ?: return
        val edges = (c + 1 until right).flatMap { listOf(r to it, bottom to it) } +
                (r + 1 until bottom).flatMap { listOf(it to c, it to right) }
        if (kind(bottom, right) != '┘' || edges.any { (row, column) -> at(row, column) == ' ' && !inLabel(row, column) }) return
        fun border(row: Int, column: Int, along: Int) {
            boxArms[row][column] = boxArms[row][column] or along
            if (kind(row, column) in ARMS) used[row][column] = true
        }
        // 10 is left and right, 5 is top and bottom, so corners get both. Only line characters
        // become used, so text on a border can still be read as a label.
        for (column in c..right) listOf(r, bottom).forEach { border(it, column, 10) }
        for (row in r..bottom) listOf(c, right).forEach { border(row, it, 5) }
        val box = Box(diagram, r, c, bottom, right)
        style(box, (listOf(r to c) + edges).map { (row, column) -> grid[row][column] })
        diagram.add(box)
    }

    /**
     * A connection from the cell towards [start], through turns and crossings, to its other end.
     */
    private fun trace(startRow: Int, startColumn: Int, start: Int) {
        // A neighbour already traced from the other end makes this a no-op, so no connection is
        // read twice.
        if (!leads(startRow, startColumn, start)) return
        val connection = Connection(diagram)
        val chars = mutableListOf<Char>()
        var r = startRow
        var c = startColumn
        var side = start
        var mid: Pair<Char, Int>? = null
        fun visit(arm: Int) {
            seen[r][c] = seen[r][c] or arm
            used[r][c] = true
            chars.add(grid[r][c])
        }
        fun point(flag: Boolean) = connection.waypoints.add(WaypointImpl(connection, r, c, flag))
        connection.startMarkerProperty.value = marker(r, c)
        // The flag is true when the first segment is horizontal.
        point(side and 10 != 0)
        visit(side)
        while (true) {
            r += dr(side)
            c += dc(side)
            visit(opposite(side))
            val others = lineArms(r, c) and opposite(side).inv()
            val marker = marker(r, c)
            // Straight on where possible (crossings, markers in the middle), else a turn. A label
            // may cover some of the line.
            val next = if (others and side != 0) side else if (marker == null && others.countOneBits() == 1) others else 0
            var skip = 0
            // skip counts the cells of a label that the line passes under.
            if (next != 0 && !leads(r, c, next)) while (inLabel(r + (skip + 1) * dr(next), c + (skip + 1) * dc(next))) skip++
            val goesOn = next != 0 && leads(r + skip * dr(next), c + skip * dc(next), next)
            // Every change of direction adds a waypoint.
            if (next != side && (goesOn || skip > 0)) point(next and 10 != 0)
            if (!goesOn) {
                // A line that ends under a label ends in its first cell.
                if (skip > 0) {
                    r += dr(next)
                    c += dc(next)
                } else {
                    connection.endMarkerProperty.value = marker
                }
                // The last flag is the opposite of the one before it, keeping the flags
                // alternating.
                point(!connection.waypoints.last().flag)
                break
            }
            if (next == side && marker != null) mid = grid[r][c] to side
            visit(next)
            r += skip * dr(next)
            c += skip * dc(next)
            side = next
        }
        style(connection, chars)
        diagram.add(connection)
        // A middle marker points the way that the line was drawn.
        mid?.let { (char, way) ->
            val marker = BlockMetaData.lineMarkersByChar.getValue(char)
            connection.midMarkerProperty.value = marker
            // Reversed when the marker's character for the drawing direction is not the one found.
            if (marker.charFor(Side.entries[way.countTrailingZeroBits()]) != char) connection.reverseNow(true)
        }
    }

    /**
     * Thickness and line style from a straight line character, else a corner, else a cap.
     */
    private fun style(shape: BoxOrConnection, chars: List<Char>) {
        val variations = chars.mapNotNull { BlockMetaData.variationsByChar[it] }
        // Indices are halved into pairs: ─│ 0, ┌┐ 1, └┘ 2, ╷╴ 3, ╵╶ 4. Straight lines win over
        // corners, and corners over caps.
        variations.filter { it.basicBlock.prototype in STYLED }.minByOrNull { STYLED.indexOf(it.basicBlock.prototype) / 2 }?.let {
            shape.thickness = it.thickness
            shape.lineStyle = it.lineStyle
        }
        shape.rounded = variations.any { it.rounded }
    }

    private companion object {
        /**
         * ─ has arms 10 (right and left), │ has 5 (top and bottom), ┼ has all 15.
         */
        val ARMS = "─│┼┌┐└┘┬┤┴├╷╴╵╶".toList().zip(listOf(10, 5, 15, 6, 12, 3, 9, 14, 13, 11, 7, 4, 8, 1, 2)).toMap()
        val sides = listOf(1, 2, 4, 8)
        const val STYLED = "─│┌┐└┘╷╴╵╶"
        /**
         * Swaps 1 with 4 and 2 with 8.
         */
        fun opposite(side: Int) = if (side < 4) side shl 2 else side shr 2
        fun dr(side: Int) = if (side == 1) -1 else if (side == 4) 1 else 0
        fun dc(side: Int) = if (side == 2) 1 else if (side == 8) -1 else 0
    }
}
