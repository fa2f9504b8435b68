// Stand-in for the glok toolkit: a position in a text, as a row and a column.
package uk.co.ixrerix.glok.control

data class TextPosition(val row: Int, val column: Int) : Comparable<TextPosition> {
    override fun compareTo(other: TextPosition) = compareValuesBy(this, other, { it.row }, { it.column })
}
