package uk.co.ixrerix.blokart.model

import uk.co.ixrerix.glok.scene.Side

/**
 * Reads a diagram's rows into shapes: the inverse of drawing, so drawing them gives back the rows.
 * A side is the bit `1 shl Side.ordinal` (1 top, 2 right, 4 bottom, 8 left); a cell's arms are
 * the sides that its line character joins.
 */
internal class DiagramReader(private val diagram: DiagramImpl, rows: List<String>) {

    /**
     * The rows with the prefix blanked, padded to one width.
     */
    private val grid = rows.map { " ".repeat(diagram.prefix.length) + it.drop(diagram.prefix.length) }
        .let { blanked -> blanked.map { it.padEnd(blanked.maxOf { row -> row.length }).toCharArray() } }
    private val width = grid.firstOrNull()?.size ?: 0

    /**
     * Arms that belong to a box's border, so are no part of a line.
     */
    private val boxArms = Array(grid.size) { IntArray(width) }

    /**
     * Arms that a traced connection went through.
     */
    private val seen = Array(grid.size) { IntArray(width) }

    /**
     * Cells that a box or connection explains; the others are labels.
     */
    private val used = Array(grid.size) { BooleanArray(width) }

    fun read() {
        cells { r, c -> if (kind(r, c) == '░' && !used[r][c]) fill(r, c) }
        cells { r, c -> if (kind(r, c) == '┌' && !used[r][c]) box(r, c) }
        // Connections from their ends; then those between T pieces on other lines.
        cells { r, c -> lineArms(r, c).let { if (it.countOneBits() == 1) trace(r, c, it) } }
        cells { r, c -> lineArms(r, c).let { arms -> if (arms.countOneBits() == 3) sides.forEach { if (arms and it != 0) trace(r, c, it) } } }
        // Words separated by single spaces make one label.
        for (r in grid.indices) {
            var c = 0
            while (c < width) {
                if (!free(r, c)) {
                    c++
                    continue
                }
                var end = c + 1
                while (free(r, end) || end + 1 < width && grid[r][end] == ' ' && free(r, end + 1)) end++
                diagram.add(DiagramLabel(diagram, r, c, String(grid[r], c, end - c)))
                c = end
            }
        }
    }

    private inline fun cells(action: (Int, Int) -> Unit) {
        for (r in grid.indices) for (c in 0 until width) action(r, c)
    }

    private fun free(r: Int, c: Int) = c < width && grid[r][c] != ' ' && !used[r][c]

    /**
     * Whether the cell holds a character that no line drawing explains.
     */
    private fun text(r: Int, c: Int) = r in grid.indices && c in 0 until width && grid[r][c] != ' ' && !ARMS.containsKey(kind(r, c) ?: ' ')

    /**
     * The prototype of the cell's block.
     */
    private fun kind(r: Int, c: Int) = BlockMetaData.variationsByChar[grid[r][c]]?.basicBlock?.prototype

    private fun marker(r: Int, c: Int) = BlockMetaData.lineMarkersByChar[grid[r][c]]

    private fun arms(r: Int, c: Int) =
        if (r in grid.indices && c in 0 until width) (kind(r, c)?.let { ARMS[it] } ?: 0) and boxArms[r][c].inv() else 0

    /**
     * The cell's arms that are no part of a box. A marker joins the neighbours that point at it.
     */
    private fun lineArms(r: Int, c: Int) = if (r in grid.indices && c in 0 until width && marker(r, c) != null) {
        sides.filter { arms(r + dr(it), c + dc(it)) and opposite(it) != 0 }.sum()
    } else arms(r, c)

    /**
     * Whether a line goes on from the cell to its neighbour on [side], not yet traced.
     */
    private fun leads(r: Int, c: Int, side: Int) = lineArms(r + dr(side), c + dc(side)) and opposite(side) != 0 &&
            seen[r + dr(side)][c + dc(side)] and opposite(side) == 0

    /**
     * A filled box: the largest rectangle of one background character from its top left.
     */
    private fun fill(r: Int, c: Int) {
        val fill = grid[r][c]
        fun same(row: Int, column: Int) = row < grid.size && column < width && grid[row][column] == fill && !used[row][column]
        var right = c
        while (same(r, right + 1)) right++
        var bottom = r
        while ((c..right).all { same(bottom + 1, it) }) bottom++
        if (right > c && bottom > r) {
            for (row in r..bottom) for (column in c..right) used[row][column] = true
            diagram.add(Box(diagram, r, c, bottom, right).also { it.fillProperty.value = fill })
        }
    }

    /**
     * A box from its top left corner, when its other corners close a rectangle whose edges hold
     * no space but inside a label covering them.
     */
    private fun box(r: Int, c: Int) {
        val right = (c + 1 until width).firstOrNull { kind(r, it) == '┐' } ?: return
        val bottom = (r + 1 until grid.size).firstOrNull { kind(it, c) == '└' } ?: return
        val edges = (c + 1 until right).flatMap { listOf(r to it, bottom to it) } +
                (r + 1 until bottom).flatMap { listOf(it to c, it to right) }
        if (kind(bottom, right) != '┘' ||
            edges.any { (row, column) -> grid[row][column] == ' ' && !(text(row, column - 1) && text(row, column + 1)) }
        ) return
        fun border(row: Int, column: Int, along: Int) {
            boxArms[row][column] = boxArms[row][column] or along
            if (ARMS.containsKey(kind(row, column) ?: ' ')) used[row][column] = true
        }
        for (column in c..right) listOf(r, bottom).forEach { border(it, column, 10) }
        for (row in r..bottom) listOf(c, right).forEach { border(row, it, 5) }
        diagram.add(Box(diagram, r, c, bottom, right).also { style(it, (listOf(r to c) + edges).map { (row, column) -> grid[row][column] }) })
    }

    /**
     * A connection from the cell towards [start], through turns and crossings, to its other end.
     */
    private fun trace(startRow: Int, startColumn: Int, start: Int) {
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
        point(side and 10 != 0)
        visit(side)
        while (true) {
            r += dr(side)
            c += dc(side)
            visit(opposite(side))
            val others = lineArms(r, c) and opposite(side).inv()
            val marker = marker(r, c)
            // Straight on where possible (crossings, markers in the middle), else a turn.
            val next = if (others and side != 0) side else if (marker == null && others.countOneBits() == 1) others else 0
            if (next == 0 || !leads(r, c, next)) {
                // A line that goes on under a label ends in the label's first cell.
                if (next != 0 && text(r + dr(next), c + dc(next))) {
                    if (next != side) point(next and 10 != 0)
                    r += dr(next)
                    c += dc(next)
                } else {
                    connection.endMarkerProperty.value = marker
                }
                point(!connection.waypoints.last().flag)
                break
            }
            if (next != side) point(next and 10 != 0) else if (marker != null) mid = grid[r][c] to side
            visit(next)
            side = next
        }
        style(connection, chars)
        diagram.add(connection)
        // A middle marker points the way the line was drawn.
        mid?.let { (char, way) ->
            val marker = BlockMetaData.lineMarkersByChar.getValue(char)
            connection.midMarkerProperty.value = marker
            if (marker.charFor(Side.entries[way.countTrailingZeroBits()]) != char) connection.reverseNow()
        }
    }

    /**
     * Thickness and line style from the first straight line character (else cap or corner).
     */
    private fun style(shape: BoxOrConnection, chars: List<Char>) {
        val variations = chars.mapNotNull { BlockMetaData.variationsByChar[it] }
        (variations.firstOrNull { it.basicBlock.prototype in "─│" }
            ?: variations.firstOrNull { it.basicBlock.prototype in "╷╴╵╶┌┐└┘" })?.let {
            shape.thicknessProperty.value = it.thickness
            shape.lineStyleProperty.value = it.lineStyle
        }
        shape.roundedProperty.value = variations.any { it.rounded }
    }

    private companion object {
        val ARMS = "─│┼┌┐└┘┬┤┴├╷╴╵╶".toList().zip(listOf(10, 5, 15, 6, 12, 3, 9, 14, 13, 11, 7, 4, 8, 1, 2)).toMap()
        val sides = listOf(1, 2, 4, 8)
        fun opposite(side: Int) = if (side < 4) side shl 2 else side shr 2
        fun dr(side: Int) = if (side == 1) -1 else if (side == 4) 1 else 0
        fun dc(side: Int) = if (side == 2) 1 else if (side == 8) -1 else 0
    }
}
