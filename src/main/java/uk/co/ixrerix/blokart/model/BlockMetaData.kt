/*
 * Builds, when the object is first used, a catalogue of box-drawing characters: a set of prototype
 * blocks, the thicker, dashed and rounded variations derived from them, and a table of which
 * character results when two characters are combined. The prototype blocks and line-marker glyphs
 * are created by the property initializers, in declaration order; the init block then runs and
 * derives the remaining variations and combinations. All of this is recorded in two shared mutable
 * maps, variationsByChar and lineMarkersByChar. The helpers look characters up with !!, so every
 * character an init call names must already be registered by that point, or object initialization
 * fails with a NullPointerException.
 */
package uk.co.ixrerix.blokart.model

import uk.co.ixrerix.glok.scene.Side

/**
 * Predefined block characters, their variations, and the characters formed when two of them are combined.
 */
object BlockMetaData {

    /**
     * Character-to-variation index read by every helper below; the init block depends on prototype
     * and derived characters already being present here.
     */
    val variationsByChar = mutableMapOf<Char, BlockVariation>()
    /**
     * The keys of a mutable map are a live view, so later additions to the map still appear here;
     * lazy only delays taking that view.
     */
    val variationCharacters by lazy { variationsByChar.keys }

    /**
     * Filled only by the private lineMarker overloads; a four-direction marker is stored under
     * each of its four characters.
     */
    val lineMarkersByChar = mutableMapOf<Char, LineMarker>()
    val lineMarkerCharacters by lazy { lineMarkersByChar.keys }

    private val vCrossroads = CrossroadsBlock('┼')

    private val vHorizontal = HorizontalBlock('─')
    private val vVertical = VerticalBlock('│')

    private val vCornerTopLeft = CornerBlock('┌', true, true)
    private val vCornerTopRight = CornerBlock('┐', true, false)
    private val vCornerBottomLeft = CornerBlock('└', false, true)
    private val vCornerBottomRight = CornerBlock('┘', false, false)

    private val vTMissingTop = TBlock('┬', Side.TOP)
    private val vTMissingRight = TBlock('┤', Side.RIGHT)
    private val vTMissingBottom = TBlock('┴', Side.BOTTOM)
    private val vTMissingLeft = TBlock('├', Side.LEFT)

    /**
     * Public because the background prototype character is the starting point for the shaded
     * variations derived in init.
     */
    val background = BackgroundBlock('░')

    private val vNorthEndCap = VLineCapBlock('╷', true)
    private val vEastEndCap = HLineCapBlock('╴', false)
    private val vSouthEndCap = VLineCapBlock('╵', false)
    private val vWestEndCap = HLineCapBlock('╶', true)

    /**
     * Separate instance from the marker built for the same four characters in lineMarkers; the
     * directional glyphs of every four-direction marker are added as variations to this marker's
     * side blocks.
     */
    val defaultLineMarker = LineMarker('▲', '▶', '▼', '◀')
    /**
     * Its TOP block collects every single-character marker glyph (see lineMarker(c)); it is the
     * only side of this marker that is listed in vBasicBlocks.
     */
    val universalLineMarker = LineMarker('⬤')

    /**
     * Keyed by each cap's own direction rather than by a fixed side, so the key and the cap can
     * never disagree; if two caps reported the same side, mapOf would keep the later one.
     */
    val endCapsBySide: Map<Side, LineCapBlock> = mapOf(
        vNorthEndCap.direction to vNorthEndCap,
        vEastEndCap.direction to vEastEndCap,
        vSouthEndCap.direction to vSouthEndCap,
        vWestEndCap.direction to vWestEndCap
    )

    /**
     * The !! lookups fail during object initialization if a marker has no block for the requested
     * side.
     */
    private val vBasicBlocks = listOf<BasicBlock>(

        vHorizontal,
        vVertical,
        vCrossroads,

        vNorthEndCap,
        vEastEndCap,
        vSouthEndCap,
        vWestEndCap,

        vCornerTopLeft,
        vCornerTopRight,
        vCornerBottomLeft,
        vCornerBottomRight,

        vTMissingTop,
        vTMissingRight,
        vTMissingBottom,
        vTMissingLeft,

        defaultLineMarker.blocksBySide[Side.TOP]!!,
        defaultLineMarker.blocksBySide[Side.RIGHT]!!,
        defaultLineMarker.blocksBySide[Side.BOTTOM]!!,
        defaultLineMarker.blocksBySide[Side.LEFT]!!,

        universalLineMarker.blocksBySide[Side.TOP]!!,

        background
    )
    /**
     * associateBy keeps the last block when two share a prototype character.
     */
    val basicBlocksByChar = vBasicBlocks.associateBy { it.prototype }

    /**
     * Each call registers the marker's glyphs in lineMarkersByChar and adds them as variations to
     * the matching side blocks of defaultLineMarker or universalLineMarker, so this list must stay
     * below those two properties.
     */
    val lineMarkers = listOf(
        lineMarker('▲', '▶', '▼', '◀'),
        lineMarker('△', '▷', '▽', '◁'),
        lineMarker('◆'),
        lineMarker('◇'),
        lineMarker('◈'),
        lineMarker('◯'),
        lineMarker('⬤'),
        lineMarker('⨁'), // circled plus
        lineMarker('⨂'), // circled times
        lineMarker('◉') // fish eye
    )

    // LINES

    /**
     * ─ ━ ═
     */
    init {
        // Each derived character is one step thicker than the one before: if '─' has thickness t,
        // then '━' gets t+1 and '═' gets t+2.
        thicker('─', '━', '═')

        // │ ┃ ║
        thicker('│', '┃', '║')

        // dashed
        dashed('─', '╌', '┄')
        // Dashed variants keep the source thickness and raise lineStyle by 1 and then 2.
        dashed('│', '┆', '┊')
        // Looks up '━', so this call must stay after the thicker call that introduced it.
        dashed('━', '╍', '┅')
        dashed('┃', '┇', '┋')

        // end caps
        // ╵ ╹
        thicker('╵', '╹')
        // ╶ ╺
        thicker('╶', '╺')
        // ╷ ╻
        thicker('╷', '╻')
        // ╴ ╸
        thicker('╴', '╸')

        // █ ▓ ▒
        thicker(background.prototype, '▒', '▓', '█')

        // corners
        // ┌ ┏ ╔
        thicker('┌', '┏', '╔')
        // Must come after the thicker call for the same corner only if that call has to register
        // first; in any case '╭' inherits the thickness and line style of '┌' and only sets
        // rounded to true.
        rounded('┌', '╭')
        // ┐ ┓ ╗
        thicker('┐', '┓', '╗')
        rounded('┐', '╮')
        // ┘ ┛ ╝
        thicker('┘', '┛', '╝')
        rounded('┘', '╯')
        // └ ┗ ╚
        thicker('└', '┗', '╚')
        rounded('└', '╰')


        // T pieces used to complete a rectangular shape
        combination('╴', '╶', vHorizontal, '─')
        // Two opposite half-stubs join to form a full straight line.
        combination('╵', '╷', vVertical, '│')

        // A vertical line combined with a stub facing right produces a T piece. Because the
        // combined character takes its parameters from the first argument, '┠' gets the thickness
        // of '┃', not that of the stub.
        combination('│', '╶', vTMissingLeft, '├')
        combination('┆', '╶', vTMissingLeft, '├')
        combination('┊', '╶', vTMissingLeft, '├')
        combination('┃', '╶', vTMissingLeft, '┠')
        combination('║', '╶', vTMissingLeft, '╟')

        // With the heavy stub '╺' the result is '┝', but its recorded thickness and style still
        // come from '│'.
        combination('│', '╺', vTMissingLeft, '┝')
        combination('┆', '╺', vTMissingLeft, '┝')
        combination('┊', '╺', vTMissingLeft, '┝')
        combination('┃', '╺', vTMissingLeft, '┣')
        combination('║', '╺', vTMissingLeft, '╟')

        combination('│', '╴', vTMissingRight, '┤')
        combination('┆', '╴', vTMissingRight, '┤')
        combination('┊', '╴', vTMissingRight, '┤')
        combination('┃', '╴', vTMissingRight, '┨')
        combination('║', '╴', vTMissingRight, '╢')

        combination('│', '╸', vTMissingRight, '┥')
        combination('┆', '╸', vTMissingRight, '┥')
        combination('┊', '╸', vTMissingRight, '┥')
        combination('┃', '╸', vTMissingRight, '┫')
        combination('║', '╸', vTMissingRight, '╢')

        combination('─', '╵', vTMissingBottom, '┴')
        combination('╌', '╵', vTMissingBottom, '┴')
        combination('┄', '╵', vTMissingBottom, '┴')
        combination('━', '╵', vTMissingBottom, '┷')
        combination('═', '╵', vTMissingBottom, '╧')

        combination('─', '╹', vTMissingBottom, '┸')
        combination('╌', '╹', vTMissingBottom, '┸')
        combination('┄', '╹', vTMissingBottom, '┸')
        combination('━', '╹', vTMissingBottom, '┻')
        combination('═', '╹', vTMissingBottom, '╧')

        combination('─', '╷', vTMissingTop, '┬')
        combination('╌', '╷', vTMissingTop, '┬')
        combination('┄', '╷', vTMissingTop, '┬')
        combination('━', '╷', vTMissingTop, '┯')
        combination('═', '╷', vTMissingTop, '╤')

        combination('─', '╻', vTMissingTop, '┰')
        combination('╌', '╻', vTMissingTop, '┰')
        combination('┄', '╻', vTMissingTop, '┰')
        combination('━', '╻', vTMissingTop, '┳')
        combination('═', '╻', vTMissingTop, '╤')

        // Crossroads

        combineCrossroads('─', '│', '┼')
        // Dashed horizontals give the same crossing character as the solid one; the thickness
        // recorded for the crossing always comes from the horizontal character.
        combineCrossroads('╌', '│', '┼')
        combineCrossroads('┄', '│', '┼')
        combineCrossroads('━', '│', '┿')
        combineCrossroads('╍', '│', '┿')
        combineCrossroads('┅', '│', '┿')
        combineCrossroads('═', '│', '╪')
        combineCrossroads('─', '┆', '┼')
        combineCrossroads('╌', '┆', '┼')
        combineCrossroads('┄', '┆', '┼')
        combineCrossroads('━', '┆', '┿')
        combineCrossroads('╍', '┆', '┿')
        combineCrossroads('┅', '┆', '┿')
        combineCrossroads('═', '┆', '╪')
        combineCrossroads('─', '┊', '┼')
        combineCrossroads('╌', '┊', '┼')
        combineCrossroads('┄', '┊', '┼')
        combineCrossroads('━', '┊', '┿')
        combineCrossroads('╍', '┊', '┿')
        combineCrossroads('┅', '┊', '┿')
        combineCrossroads('═', '┊', '╪')
        combineCrossroads('─', '┃', '╂')
        combineCrossroads('╌', '┃', '╂')
        combineCrossroads('┄', '┃', '╂')
        combineCrossroads('━', '┃', '╋')
        combineCrossroads('╍', '┃', '╋')
        combineCrossroads('┅', '┃', '╋')
        combineCrossroads('═', '┃', '╪')
        combineCrossroads('─', '┇', '╂')
        combineCrossroads('╌', '┇', '╂')
        combineCrossroads('┄', '┇', '╂')
        combineCrossroads('━', '┇', '╋')
        combineCrossroads('╍', '┇', '╋')
        combineCrossroads('┅', '┇', '╋')
        combineCrossroads('═', '┇', '╪')
        combineCrossroads('─', '┋', '╂')
        combineCrossroads('╌', '┋', '╂')
        combineCrossroads('┄', '┋', '╂')
        combineCrossroads('━', '┋', '╋')
        combineCrossroads('╍', '┋', '╋')
        combineCrossroads('┅', '┋', '╋')
        combineCrossroads('═', '┋', '╪')

        combineCrossroads('─', '║', '╫')
        combineCrossroads('╌', '║', '╫')
        combineCrossroads('┄', '║', '╫')
        combineCrossroads('━', '║', '╫')
        combineCrossroads('╍', '║', '╫')
        combineCrossroads('┅', '║', '╫')
        combineCrossroads('═', '║', '╬')

        // T pieces used to change crossroads variations when a line ends.
        combineCrossroads('╷', '┴', '┼')
        // Looks up '┷', '┸' and similar T characters, which exist only through the T-piece
        // combinations above, so this group has to follow them. Here the first argument is the
        // stub, so the crossing takes the stub's parameters.
        combineCrossroads('╷', '┷', '┿')
        combineCrossroads('╷', '┸', '┼')
        combineCrossroads('╷', '╧', '╪')

        combineCrossroads('╻', '┴', '┼')
        combineCrossroads('╻', '┸', '╂')
        combineCrossroads('╻', '┷', '┿')
        combineCrossroads('╻', '╧', '╪')


        combineCrossroads('╵', '┬', '┼')
        combineCrossroads('╵', '┰', '┼')
        combineCrossroads('╵', '┯', '┿')
        combineCrossroads('╵', '╤', '╪')

        combineCrossroads('╹', '┬', '┼')
        combineCrossroads('╹', '┰', '╂')
        combineCrossroads('╹', '┯', '┿')
        combineCrossroads('╹', '╤', '╪')


        combineCrossroads('╴', '├', '┼')
        combineCrossroads('╴', '┝', '┼')
        combineCrossroads('╴', '┠', '╂')
        combineCrossroads('╴', '╟', '╫')

        combineCrossroads('╸', '├', '┼')
        combineCrossroads('╸', '┝', '┿')
        combineCrossroads('╸', '┠', '╂')
        combineCrossroads('╸', '╟', '╫')

        combineCrossroads('╶', '┤', '┼')
        combineCrossroads('╶', '┥', '┼')
        combineCrossroads('╶', '┨', '╂')
        combineCrossroads('╶', '╢', '╫')

        combineCrossroads('╺', '┤', '┼')
        combineCrossroads('╺', '┥', '┿')
        combineCrossroads('╺', '┨', '╂')
        combineCrossroads('╺', '╢', '╫')

    }

    /**
     * Shorthand for combination() with vCrossroads as the block that receives the result.
     */
    private fun combineCrossroads(c1: Char, c2: Char, combination: Char) {
        combination(c1, c2, vCrossroads, combination)
    }

    /**
     * Convenience method to combine two [BasicBlock] variations to form another [BasicBlock]
     * using the parameters of the first variation.
     */
    @Suppress("SameParameterValue")
    private fun combination(c1: Char, c2: Char, basicBlock: BasicBlock, combination: Char) {
        // Both characters must already be registered; a missing one throws here, before anything
        // has been recorded.
        val c1Variation = variationsByChar[c1]!!
        val c2Variation = variationsByChar[c2]!!
        // Records the combination in both directions, so lookup works whichever of the two
        // characters is placed first.
        c1Variation.addCombination(c2, combination)
        c2Variation.addCombination(c1, combination)
        // Duplicate result characters are passed again when several pairs give the same result
        // (for example '┼').
        basicBlock.addVariation(
            combination, c1Variation.thickness,
            c1Variation.rounded, c1Variation.lineStyle
        )
    }

    /**
     * Single glyph: indexed once, and added only to the universal marker's TOP block; the safe
     * call skips that step if the block is missing.
     */
    private fun lineMarker(c: Char): LineMarker {
        val lineMarker = LineMarker(c)

        lineMarkersByChar[c] = lineMarker
        universalLineMarker.blocksBySide[Side.TOP]?.addVariation(c)

        return lineMarker
    }

    /**
     * Four-direction marker: each directional glyph is indexed to the same LineMarker and added to
     * the default marker's block for that side.
     */
    private fun lineMarker(north: Char, east: Char, south: Char, west: Char): LineMarker {
        val lineMarker = LineMarker(north, east, south, west)

        lineMarkersByChar[north] = lineMarker
        lineMarkersByChar[east] = lineMarker
        lineMarkersByChar[south] = lineMarker
        lineMarkersByChar[west] = lineMarker

        defaultLineMarker.blocksBySide[Side.TOP]?.addVariation(north)
        defaultLineMarker.blocksBySide[Side.RIGHT]?.addVariation(east)
        defaultLineMarker.blocksBySide[Side.BOTTOM]?.addVariation(south)
        defaultLineMarker.blocksBySide[Side.LEFT]?.addVariation(west)

        return lineMarker
    }


    /**
     * Derives a thicker variation from an existing character, registering with the prototype character
     * and its variations.
     *
     */
    @Suppress("SameParameterValue")
    private fun thicker(prototype: Char, vararg derived: Char) {
        // Derived characters are attached to the source's block and keep its rounded flag and line
        // style. Only thickness changes, by 1 + index: for the background with thickness t, '▒'
        // gets t+1, '▓' t+2 and '█' t+3.
        val source = variationsByChar[prototype]!!
        derived.forEachIndexed { index, c ->
            source.basicBlock.addVariation(c, source.thickness + 1 + index, source.rounded, source.lineStyle)
        }
    }

    /**
     * Derives a dashed variation from an existing character, registering with the prototype character
     * and its variations.
     *
     */
    @Suppress("SameParameterValue")
    private fun dashed(prototype: Char, vararg derived: Char) {
        // Mirrors thicker() but varies lineStyle instead of thickness: for dashed('│', '┆', '┊'),
        // '┆' gets style s+1 and '┊' gets s+2, and both keep the thickness of '│'.
        val source = variationsByChar[prototype]!!
        derived.forEachIndexed { index, c ->
            source.basicBlock.addVariation(c, source.thickness, source.rounded, source.lineStyle + 1 + index)
        }
    }

    /**
     * Derives a rounded variation from an existing character, registering with the prototype character
     * and its variations.
     *
     */
    @Suppress("SameParameterValue")
    private fun rounded(prototype: Char, derived: Char) {
        // Only one rounded form is derived per call, with rounded forced to true and thickness and
        // style copied from the source.
        val source = variationsByChar[prototype]!!
        source.basicBlock.addVariation(derived, source.thickness, true, source.lineStyle)
    }


}
