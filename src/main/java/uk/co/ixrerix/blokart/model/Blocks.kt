package uk.co.ixrerix.blokart.model

import uk.co.ixrerix.glok.scene.Side
import kotlin.math.abs

/**
 * A kind of block character, with its variations of thickness, rounding and line style. Each
 * variation is registered in [BlockMetaData.variationsByChar] (a character keeps its first one).
 */
open class BasicBlock(val prototype: Char) {

    private val variations = mutableListOf<BlockVariation>()

    init {
        // The prototype is always the first variation: thickness 0, not rounded, line style 0.
        addVariation(prototype)
    }

    fun addVariation(c: Char, thickness: Int = 0, rounded: Boolean = false, lineStyle: Int = 0) {
        val variation = BlockVariation(this, c, thickness, rounded, lineStyle)
        variations.add(variation)
        // When two blocks register the same character, the first one keeps it.
        BlockMetaData.variationsByChar.putIfAbsent(c, variation)
    }

    /**
     * The character of the variation that best matches: thickness counts most, then line style.
     */
    fun charFor(thickness: Int, rounded: Boolean, lineStyle: Int) = variations.minBy {
        // Thickness weighs 100 per step, line style 10, rounding 1. Asking for thickness 1 and
        // rounded, a variation (1, not rounded, style 0) scores 1 and beats (0, rounded, style 0),
        // which scores 100.
        abs(it.thickness - thickness) * 100 + abs(it.lineStyle - lineStyle) * 10 + if (it.rounded == rounded) 0 else 1
    }.char
}

class BlockVariation(val basicBlock: BasicBlock, val char: Char, val thickness: Int, val rounded: Boolean, val lineStyle: Int) {

    private val combinations = mutableMapOf<Char, Char>()

    /**
     * [combined] is the character that results when [other] is drawn over this one.
     */
    fun addCombination(other: Char, combined: Char) {
        // A later call for the same other replaces the earlier one.
        combinations[other] = combined
    }

    /**
     * Null when no combination is registered for other.
     */
    fun combinedWith(other: Char) = combinations[other]
}

class HorizontalBlock(c: Char) : BasicBlock(c)
class VerticalBlock(c: Char) : BasicBlock(c)
class CrossroadsBlock(c: Char) : BasicBlock(c)
class CornerBlock(c: Char, val top: Boolean, val left: Boolean) : BasicBlock(c)
class TBlock(c: Char, val missingSide: Side) : BasicBlock(c)
class BackgroundBlock(c: Char) : BasicBlock(c)

/**
 * The end of a line: [direction] is the side towards which the line goes from this end.
 */
abstract class LineCapBlock(c: Char, val direction: Side) : BasicBlock(c)

/**
 * The end cap at the [north] (else the south) end of a vertical line.
 */
class VLineCapBlock(c: Char, north: Boolean) : LineCapBlock(c, if (north) Side.BOTTOM else Side.TOP)

/**
 * The end cap at the [west] (else the east) end of a horizontal line.
 */
class HLineCapBlock(c: Char, west: Boolean) : LineCapBlock(c, if (west) Side.RIGHT else Side.LEFT)

/**
 * Drawn at the ends or in the middle of a connection, pointing to a side. A single-character
 * marker uses the same block for every side.
 */
class LineMarker private constructor(val blocksBySide: Map<Side, BasicBlock>) {

    /**
     * One block is shared by every side.
     */
    constructor(c: Char) : this(BasicBlock(c).let { block -> Side.entries.associateWith { block } })

    constructor(north: Char, east: Char, south: Char, west: Char) : this(
        mapOf(
            Side.TOP to BasicBlock(north), Side.RIGHT to BasicBlock(east),
            Side.BOTTOM to BasicBlock(south), Side.LEFT to BasicBlock(west)
        )
    )

    /**
     * Both constructors fill TOP, RIGHT, BOTTOM and LEFT.
     */
    fun charFor(side: Side) = blocksBySide.getValue(side).prototype
}
