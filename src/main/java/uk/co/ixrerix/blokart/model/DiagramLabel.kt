/*
 * A one-row text shape whose width follows its text: it is drawn character by character onto the
 * grid, and text edits go through an undoable property change.
 */
package uk.co.ixrerix.blokart.model

import uk.co.ixrerix.glok.property.boilerplate.stringProperty

/**
 * Text on one row of a diagram, starting at [column].
 */
class DiagramLabel(diagram: Diagram, var row: Int, var column: Int, text: String) : Shape(diagram) {

    val textProperty by stringProperty(text)
    var text by textProperty

    override fun controlPoints() = emptyList<ControlPoint>()
    override fun leftColumn() = column
    /**
     * An empty text still spans one column, so text "" at column 4 gives right column 4, not 3.
     */
    override fun rightColumn() = column + maxOf(text.length, 1) - 1
    override fun topRow() = row
    override fun bottomRow() = row
    override fun isTouching(row: Int, column: Int) = row == this.row && column in leftColumn()..rightColumn()

    override fun translate(rowDelta: Int, columnDelta: Int) {
        row += rowDelta
        column += columnDelta
    }

    /**
     * Records nothing when the text is unchanged.
     */
    fun changeText(text: String) = change("Label text", textProperty to text)

    override fun draw(grid: Grid) = text.forEachIndexed { i, c -> grid.put(row, column + i, c) }

    override fun describe() = "Label \"$text\""
}
