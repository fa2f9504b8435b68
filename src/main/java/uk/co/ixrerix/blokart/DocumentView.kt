/*
 * Turns mouse input over diagram rows of a text document into shape edits, while leaving the rest
 * of the text to the wrapped styled text area. Mouse handlers run before the text area's own
 * handlers. They convert scene coordinates into a row and column relative to the diagram under the
 * press, then pass them to the current Behaviour. Behaviours replace one another: a press usually
 * installs a drag behaviour, whose release ends the history batch and then restores
 * SelectBehaviour or runs an onFinished callback. Listeners keep the selected shape, its
 * highlighted control points and the text area's read-only state in step with document changes and
 * caret moves.
 */
package uk.co.ixrerix.blokart

import uk.co.ixrerix.blokart.model.Box
import uk.co.ixrerix.blokart.model.Connection
import uk.co.ixrerix.blokart.model.ControlPoint
import uk.co.ixrerix.blokart.model.CornerControlPoint
import uk.co.ixrerix.blokart.model.Diagram
import uk.co.ixrerix.blokart.model.DiagramImpl
import uk.co.ixrerix.blokart.model.DiagramLabel
import uk.co.ixrerix.blokart.model.Document
import uk.co.ixrerix.blokart.model.Shape
import uk.co.ixrerix.blokart.model.ShapeGroup
import uk.co.ixrerix.blokart.model.Waypoint
import uk.co.ixrerix.blokart.model.WaypointImpl
import uk.co.ixrerix.blokart.model.history.AddBendImpl
import uk.co.ixrerix.blokart.model.history.DeleteShape
import uk.co.ixrerix.blokart.model.history.DiagramChange
import uk.co.ixrerix.blokart.model.history.DiagramToPlainText
import uk.co.ixrerix.blokart.model.history.GrowDiagramImpl
import uk.co.ixrerix.blokart.model.history.MoveBoxCornerImpl
import uk.co.ixrerix.blokart.model.history.MoveShapeImpl
import uk.co.ixrerix.blokart.model.history.MoveWaypointImpl
import uk.co.ixrerix.blokart.model.history.NewShape
import uk.co.ixrerix.blokart.model.history.NewShapeImpl
import uk.co.ixrerix.blokart.model.history.PlainTextToDiagram
import uk.co.ixrerix.blokart.model.history.PostMoveWaypoint
import uk.co.ixrerix.blokart.model.history.StructuralChange
import uk.co.ixrerix.blokart.model.history.TouchingWaypoint
import uk.co.ixrerix.glok.control.HBox
import uk.co.ixrerix.glok.control.Region
import uk.co.ixrerix.glok.control.ScrollPane
import uk.co.ixrerix.glok.control.StyledTextArea
import uk.co.ixrerix.glok.control.TextAreaActions
import uk.co.ixrerix.glok.control.TextPosition
import uk.co.ixrerix.glok.control.WrappedNode
import uk.co.ixrerix.glok.event.HandlerCombination
import uk.co.ixrerix.glok.event.MouseEvent
import uk.co.ixrerix.glok.history.History
import uk.co.ixrerix.glok.property.SimpleProperty
import uk.co.ixrerix.glok.property.property
import uk.co.ixrerix.glok.property.boilerplate.ObservableBoolean
import uk.co.ixrerix.glok.property.boilerplate.StandardCursorUnaryFunction
import uk.co.ixrerix.glok.property.boilerplate.StringBinaryFunction
import uk.co.ixrerix.glok.property.boilerplate.optionalIntProperty
import uk.co.ixrerix.glok.scene.StandardCursor
import uk.co.ixrerix.glok.text.HighlightRange
import uk.co.ixrerix.glok.text.ThemedHighlight
import kotlin.math.max
import kotlin.math.min

/**
 * Wraps a [StyledTextArea] editing the [document]'s text, and lets the user select, create and move
 * [Shape]s within the document's [Diagram]s using the mouse.
 */
class DocumentView(val document: Document) : WrappedNode<StyledTextArea>(StyledTextArea(document.textDocument)) {

    /**
     * Changing the mode clears the selection and installs a fresh behaviour for that mode, as set
     * up in init.
     */
    val modeProperty = SimpleProperty(Mode.SELECT)

    val textArea = inner

    /**
     * When this changes, the listener below rebuilds the control points and their highlights.
     */
    val selectedShapeProperty by property<Shape?>(null)
    var selectedShape by selectedShapeProperty

    /**
     * The mouse row relative to the first row of the diagram under it, or null when the mouse is
     * not over a diagram; updated on mouse moves and drags.
     */
    private val mutableCursorRowProperty by optionalIntProperty(null)
    val cursorRowProperty = mutableCursorRowProperty.asReadOnly()
    var cursorRow by mutableCursorRowProperty
        private set

    private val mutableCursorColumnProperty by optionalIntProperty(null)
    val cursorColumnProperty = mutableCursorColumnProperty.asReadOnly()
    var cursorColumn by mutableCursorColumnProperty
        private set

    /**
     * Receives every mouse event that falls within a diagram; the press, drag and release handlers
     * swap it as gestures begin and end.
     */
    private val behaviourProperty by property<Behaviour>(SelectBehaviour())
    private var behaviour by behaviourProperty

    /**
     * We have a special cursor for each mode.
     */
    private val cursorProperty = StandardCursorUnaryFunction(modeProperty) { mode ->
        if (mode == Mode.SELECT) StandardCursor.ARROW else StandardCursor.CROSSHAIR
    }

    /**
     * Drag behaviours are none of the three named classes, so while one is active the hint comes
     * from the else branch and depends only on whether a shape is selected.
     */
    val hintProperty = StringBinaryFunction(behaviourProperty, selectedShapeProperty) { behaviour, shape ->
        when (behaviour) {
            is BoxBehaviour -> "Drag to create a box"
            is ConnectionBehaviour -> "Drag to create a line"
            is LabelBehaviour -> "Click to add a label"
            else -> if (shape == null) "" else "Drag to move the selected shape"
        }
    }

    /**
     * The region holding the text, found within the text area's [ScrollPane]. Used to convert
     * scene coordinates into rows and columns.
     */
    private val textContent = ((textArea.children[0] as ScrollPane).content as HBox).children[1] as Region

    /**
     * Kept in diagram-relative rows and columns, so presses are matched against them by exact row
     * and column with no offset.
     */
    private var controlPoints: List<ControlPoint> = emptyList()

    /**
     * Set on each mouse press and read by the release, click and drag handlers, so a whole gesture
     * stays tied to the diagram where it began, even if the mouse leaves it.
     */
    private var diagram: Diagram? = null

    /**
     * Applied to a one-character range at each control point.
     */
    private val controlPointHighlight = ThemedHighlight(".control_point")

    /**
     * Every diagram change invalidates the affected diagram so that drawChildren rebuilds it on
     * the next draw.
     */
    private val documentListener = document.addWeakListener { _, change, isUndo ->
        when (change) {
            is StructuralChange -> {
                // A structural change can move or replace diagrams, so the highlights owned by all
                // diagrams are dropped and every diagram is invalidated; the selection is cleared
                // because its shape may no longer be in the document.
                textArea.document.ranges.removeIf { it.owner is Diagram }
                for (diagram in change.document.diagrams) {
                    diagram.invalidate()
                }
                textArea.requestRedraw()
                selectedShape = null
            }

            is DiagramChange -> {
                change.diagram.invalidate()
                textArea.requestRedraw()
                // The selection is cleared whenever the change removes a shape: a delete applied
                // forwards, or a shape creation being undone.
                if ((change is DeleteShape && !isUndo) || (change is NewShape && isUndo)) {
                    selectedShape = null
                }
                // When a diagram reverts to plain text, by undoing its conversion or redoing a
                // conversion back to text, its highlight is removed from the text document.
                if ((change is PlainTextToDiagram && isUndo) || (change is DiagramToPlainText && !isUndo)) {
                    (change.diagram as DiagramImpl).removeHighlight(textArea.document)
                }
            }
        }
        // Any change may shift diagram rows, so the read-only state is recomputed after every
        // change.
        caretMoved()
    }

    /**
     * Clears the highlights owned by this view, then rebuilds the control points for the new
     * shape; focus is taken for any shape that is not a label.
     */
    private val selectedShapeListener = selectedShapeProperty.addWeakChangeListener { _, _, shape ->
        textArea.document.ranges.removeIf { it.owner == this@DocumentView }
        rebuildControlPoints(shape)
        if (shape != null && shape !is DiagramLabel) {
            requestFocus()
        }
    }

    /**
     * The same listener object is also registered on the anchor, so moving either end of the text
     * selection re-runs caretMoved.
     */
    private val caretListener = textArea.caretPositionProperty.addWeakListener { caretMoved() }.apply {
        textArea.anchorPositionProperty.addListener(this)
    }

    /**
     * Mirrors the read-only flag that caretMoved sets, so it is true exactly when the selection
     * overlaps a diagram.
     */
    val caretInDiagramProperty: ObservableBoolean = textArea.readOnlyProperty

    init {
        // The document has its own undo/redo history, so the text area's own actions are removed.
        textArea.commands.removeAction(TextAreaActions.UNDO)
        textArea.commands.removeAction(TextAreaActions.REDO)

        // The selection is cleared before the behaviour is replaced, so the new mode never starts
        // with a shape chosen in another mode.
        modeProperty.addChangeListener { _, _, mode ->
            selectedShape = null
            behaviour = when (mode) {
                Mode.SELECT -> SelectBehaviour()
                Mode.BOX -> BoxBehaviour()
                Mode.LINE -> ConnectionBehaviour()
                Mode.LABEL -> LabelBehaviour()
            }
        }

        // While the mouse is over the view, the stage cursor follows the mode; on exit it is
        // unbound and reset to the arrow.
        onMouseEntered {
            scene?.stage?.cursorProperty?.bindTo(cursorProperty)
        }

        onMouseExited {
            scene?.stage?.cursorProperty?.unbind()
            scene?.stage?.cursor = StandardCursor.ARROW
        }

        // Only reports a position when the row lies within a diagram, as chosen by diagramAtRow.
        textArea.onMouseMoved { event ->
            val globalRow = glassToRow(event.sceneY)
            val diagram = document.diagramAtRow(globalRow)
            if (diagram == null) {
                cursorRow = null
                cursorColumn = null
            } else {
                cursorRow = globalRow - diagram.fromRow
                cursorColumn = glassToColumn(event.sceneX)
            }
        }

        // Consumed before the text area sees it, so the text area's own popup handling never runs
        // here.
        textArea.onPopupTrigger(HandlerCombination.BEFORE) { event ->
            event.consume()
        }

        // Examine the area where the mouse was pressed. If it is within a Diagram, then
        // pass the position of the mouse in the Diagram to the behaviour, and consume the event.
        textArea.onMousePressed(HandlerCombination.BEFORE) { event ->

            // Is the mouse somewhere within a diagram, i.e. not a non-shape area of the
            // Document's text?
            val globalRow = glassToRow(event.sceneY)
            val diagram = document.diagramAtRow(globalRow)
            this.diagram = diagram
            if (diagram != null) {
                // Converts the document row into a row within the diagram; for example, global row
                // 12 in a diagram starting at row 10 becomes row 2.
                val row = globalRow - diagram.fromRow
                val column = glassToColumn(event.sceneX)
                behaviour.onMousePressed(event, diagram, row, column)
            }
            // A press outside every diagram clears the shape selection but is not consumed, so the
            // text area still moves the caret as usual.
            if (diagram == null) {
                selectedShape = null
            } else {
                // Consume the event, so that the text area doesn't also handle presses within a diagram.
                event.consume()
            }
        }

        // Uses the diagram saved at press time, so the row can be negative or beyond the diagram
        // when the mouse is released outside it; drag behaviours clip negative values to zero.
        textArea.onMouseReleased(HandlerCombination.BEFORE) { event ->
            val diagram = this.diagram
            if (diagram != null) {
                val row = glassToRow(event.sceneY) - diagram.fromRow
                val column = glassToColumn(event.sceneX)
                behaviour.onMouseReleased(event, diagram, row, column)
                event.consume()
            }
        }

        // The click is consumed even outside diagrams; the behaviour is only called when the last
        // press was in a diagram.
        textArea.onMouseClicked(HandlerCombination.BEFORE) { event ->
            val diagram = this.diagram
            if (diagram != null) {
                val row = glassToRow(event.sceneY) - diagram.fromRow
                val column = glassToColumn(event.sceneX)
                behaviour.onMouseClicked(event, diagram, row, column)
            }
            event.consume()
        }

        // The cursor position is updated from the drag itself and can fall outside the diagram,
        // including negative rows.
        textArea.onMouseDragged(HandlerCombination.BEFORE) { event ->
            val diagram = this.diagram
            if (diagram != null) {
                val row = glassToRow(event.sceneY) - diagram.fromRow
                val column = glassToColumn(event.sceneX)
                cursorRow = row
                cursorColumn = column
                behaviour.onMouseDragged(event, diagram, row, column)
                event.consume()
            }
        }
    }

    /**
     * Selects shapes when the most recent press was inside a diagram, and text otherwise.
     */
    fun selectAll() {
        val diagram = this.diagram
        if (diagram == null) {
            selectAllText()
        } else {
            selectAllShapes(diagram)
        }
    }

    /**
     * Places the caret at the start and the anchor at the end of the last line, so the selection
     * spans the whole text.
     */
    fun selectAllText() {
        selectedShape = null
        with(textArea) {
            caretPosition = TextPosition(0, 0)
            anchorPosition = TextPosition(document.lines.size - 1, document.lines.last().length)
        }
    }

    /**
     * Collects every shape from every list in allShapes into one group, which then becomes the
     * selection.
     */
    fun selectAllShapes(diagram: Diagram) {
        val group = ShapeGroup(diagram)
        for (shapes in diagram.allShapes) {
            group.shapes.addAll(shapes)
        }
        selectedShape = group
    }

    /**
     * Collapses any text selection onto the caret.
     */
    fun selectNone() {
        selectedShape = null
        with(textArea) {
            anchorPosition = caretPosition
        }
    }

    /**
     * Subtracts the content's scene position and its left surround, then divides by the fixed
     * character width; for example, sceneX 130, content at 10, surround 0 and width 8 give 120 / 8
     * = 15. toInt truncates toward zero, so a point less than one character left of the content
     * still gives column 0.
     */
    private fun glassToColumn(sceneX: Float): Int {
        val fontWidth = textArea.font.fixedWidth
        return ((sceneX - textContent.sceneX - textContent.surroundLeft()) / fontWidth).toInt()
    }

    /**
     * A row is the font height times the line-height factor; with height 16 and factor 1.25 a row
     * is 20 pixels, so a point 65 pixels below the content top gives row 3.
     */
    private fun glassToRow(sceneY: Float): Int {
        val lineHeight = textArea.font.height * textArea.lineHeight
        return ((sceneY - textContent.sceneY - textContent.surroundTop()) / lineHeight).toInt()
    }

    /**
     * The text area is read-only whenever the selection touches a diagram.
     */
    private fun caretMoved() {
        // Read-only is set when the selected row range overlaps any diagram's rows; for example, a
        // selection over rows 3 to 5 and a diagram over rows 5 to 9 give 3 <= 9 and 5 >= 5, so the
        // text area becomes read-only.
        val caretRow = textArea.caretPosition.row
        val anchorRow = textArea.anchorPosition.row
        val fromRow = min(caretRow, anchorRow)
        val toRow = max(caretRow, anchorRow)
        val inDiagram = document.diagrams.firstOrNull { fromRow <= it.toRow && toRow >= it.fromRow }
        textArea.readOnly = inDiagram != null
    }

    /**
     * Adds one highlight per control point, moving it from diagram rows to document rows by adding
     * fromRow. When no diagram has been pressed yet, the control points are stored but not
     * highlighted.
     */
    private fun rebuildControlPoints(shape: Shape?) {
        textArea.document.ranges.removeIf { it.owner == this }
        if (shape == null) {
            controlPoints = emptyList()
        } else {
            controlPoints = shape.controlPoints()
            diagram?.let { diagram ->
                for (cp in controlPoints) {
                    textArea.document.ranges.add(
                        HighlightRange(
                            TextPosition(cp.row + diagram.fromRow, cp.column),
                            TextPosition(cp.row + diagram.fromRow, cp.column + 1),
                            controlPointHighlight,
                            this
                        )
                    )
                }
            }
        }
    }

    /**
     * Before drawing, each diagram is brought up to date against the text; when any reports true,
     * the selected shape's highlights are rebuilt so they match the refreshed diagram.
     */
    override fun drawChildren() {
        for (diagram in document.diagrams) {
            if (diagram.ensureUpdated(textArea.document)) {
                selectedShape?.let {
                    rebuildControlPoints(selectedShape)
                }
            }
        }
        super.drawChildren()
    }

    /**
     * The base behaviour ignores every event; subclasses override only the events they need.
     */
    open inner class Behaviour {
        open fun onMousePressed(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {}
        open fun onMouseReleased(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {}
        open fun onMouseClicked(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {}
        open fun onMouseDragged(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {}
    }

    /**
     * A press on a control point of the selected box drags that corner; any other press starts a
     * new one-cell box.
     */
    inner class BoxBehaviour : Behaviour() {
        override fun onMousePressed(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            val shape = selectedShape
            if (shape is Box) {
                val controlPoint = controlPoints.firstOrNull { it.row == row && it.column == column }
                if (controlPoint != null) {
                    event.capture()
                    behaviour = DragBoxCornerBehaviour(shape, controlPoint) {
                        behaviour = this@BoxBehaviour
                        rebuildControlPoints(selectedShape)
                    }
                    return
                }
            }
            event.capture()
            // Starts as a 1×1 box at the press. The "New Box" batch is begun here, and the corner
            // drag sees it already open and joins it, so creating and sizing the box undo as one
            // step. The drag's release ends the batch.
            val newBox = Box(diagram, row, column, row + 1, column + 1)
            diagram.document.history.beginBatch("New Box")
            diagram.document.history.currentBatch()?.addChange(NewShapeImpl(newBox))
            selectedShape = newBox
            behaviour = DragBoxCornerBehaviour(newBox, newBox.controlPoints()[3]) {
                behaviour = this@BoxBehaviour
                diagram.invalidate()
                rebuildControlPoints(newBox)
            }
        }
    }

    /**
     * A press on a waypoint of the selected connection drags that waypoint; any other press starts
     * a new connection.
     */
    inner class ConnectionBehaviour : Behaviour() {
        override fun onMousePressed(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            val shape = selectedShape
            if (shape is Connection) {
                val controlPoint = controlPoints.firstOrNull { it.row == row && it.column == column } as? Waypoint
                if (controlPoint != null) {
                    event.capture()
                    behaviour = DragWaypointBehaviour(shape, controlPoint) {
                        behaviour = this@ConnectionBehaviour
                        rebuildControlPoints(selectedShape)
                    }
                    return
                }
            }
            event.capture()
            val newConnection = Connection(diagram).apply {
                // Three waypoints start in the same cell; the middle one gets the opposite
                // shift-derived flag to the outer two, and the third is the one dragged.
                waypoints.add(WaypointImpl(this, row, column, event.isShiftDown))
                waypoints.add(WaypointImpl(this, row, column, !event.isShiftDown))
                waypoints.add(WaypointImpl(this, row, column, event.isShiftDown))
            }
            diagram.document.history.beginBatch("New Line")
            diagram.document.history.currentBatch()?.addChange(NewShapeImpl(newConnection))
            selectedShape = newConnection
            // The waypoint drag sees the open "New Line" batch and leaves it open, so this
            // callback is what ends it.
            behaviour = DragWaypointBehaviour(newConnection, newConnection.controlPoints()[2] as Waypoint) {
                diagram.document.history.endBatch()
                behaviour = this@ConnectionBehaviour
                diagram.invalidate()
                rebuildControlPoints(newConnection)
            }
        }
    }

    /**
     * Selects all shapes lying completely within the rectangle dragged out by the mouse.
     */
    inner class DragBoundingBox(diagram: Diagram, val rowA: Int, val columnA: Int) : Behaviour() {

        /**
         * Rebuilt from scratch on every drag, and only becomes the selection on release.
         */
        val group = ShapeGroup(diagram)

        /**
         * The rectangle is normalised from the press and the current point; for example, a press
         * at (2, 10) dragged to (6, 4) covers rows 2 to 6 and columns 4 to 10.
         */
        override fun onMouseDragged(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            val left = min(columnA, column)
            val right = max(columnA, column)
            val top = min(rowA, row)
            val bottom = max(rowA, row)
            group.shapes.clear()
            for (shapes in diagram.allShapes) {
                for (shape in shapes) {
                    if (shape.leftColumn() >= left && shape.rightColumn() <= right &&
                        shape.topRow() >= top && shape.bottomRow() <= bottom
                    ) {
                        group.shapes.add(shape)
                    }
                }
            }
            // Highlights the group's control points during the drag without changing
            // selectedShape.
            rebuildControlPoints(group)
        }

        /**
         * An empty group clears the selection instead of selecting nothing.
         */
        override fun onMouseReleased(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            behaviour = SelectBehaviour()
            if (group.shapes.isEmpty()) {
                selectedShape = null
            } else {
                selectedShape = group
            }
        }
    }

    /**
     * Moves one corner of a box, joining an already open batch or starting its own.
     */
    inner class DragBoxCornerBehaviour(
        val box: Box,
        val controlPoint: ControlPoint,
        val onFinished: ((Boolean) -> Unit)? = null
    ) : Behaviour() {

        init {
            // A new batch is started only when none is open, which lets a "New Box" batch take in
            // the corner drag.
            if (controlPoint.shape.diagram.document.history.currentBatch() == null) {
                controlPoint.shape.diagram.document.history.beginBatch("Drag control point")
            }
        }

        override fun onMouseDragged(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            // Without an open batch there is nothing to record into, so the drag is ignored.
            val batch = diagram.document.history.currentBatch() ?: return
            val clippedColumn = max(column, 0)
            val clippedRow = max(row, 0)
            // Nothing is recorded when the corner would stay in the same cell or the shape refuses
            // the move.
            if ((controlPoint.row != clippedRow || controlPoint.column != clippedColumn) &&
                controlPoint.shape.canMoveControlPoint(controlPoint, clippedRow, clippedColumn)
            ) {
                // The diagram grows at the bottom before the move is recorded; for example, height
                // 10 and row 12 add 12 - 10 + 1 = 3 rows.
                if (clippedRow >= diagram.height) {
                    batch.addChange(GrowDiagramImpl(diagram, false, clippedRow - diagram.height + 1))
                }
                batch.addChange(MoveBoxCornerImpl(box, controlPoint as CornerControlPoint, clippedRow, clippedColumn))
            }
        }

        /**
         * The batch is always ended here, including a "New Box" batch begun before this behaviour
         * existed.
         */
        override fun onMouseReleased(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            diagram.document.history.endBatch()
            if (onFinished == null) {
                behaviour = SelectBehaviour()
                rebuildControlPoints(controlPoint.shape)
            } else {
                onFinished(true)
            }
        }
    }

    /**
     * Moves a whole shape by the mouse's offset from the last position applied, always inside its
     * own batch.
     */
    inner class DragShapeBehaviour(
        val shape: Shape,
        var currentRow: Int,
        var currentColumn: Int,
        val onFinished: ((Boolean) -> Unit)? = null
    ) : Behaviour() {

        /**
         * Labels within a box being moved, which move along with it.
         */
        private val additionalShapes: List<Shape> =
            if (BlokartSettings.moveLabelsWithBoxes && shape is Box) {
                // Only labels that the box contains are taken along, and only when the setting is
                // on.
                shape.diagram.labels.filter { shape.contains(it) }
            } else {
                emptyList()
            }

        /**
         * Collected once when the drag starts, so the waypoints touching the box at that moment
         * are moved with it.
         */
        private val touchingWaypoints: List<TouchingWaypoint> =
            if (BlokartSettings.moveConnectionsWithBoxes && shape is Box) {
                shape.touchingWaypoints()
            } else {
                emptyList()
            }

        init {
            shape.diagram.document.history.beginBatch("Move shape")
        }

        override fun onMouseDragged(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            val batch = diagram.document.history.currentBatch() ?: return
            // Row and column changes are handled separately: a move past the left edge is clipped,
            // while a move past the top grows the diagram instead.
            val rowDelta = row - currentRow
            var columnDelta = column - currentColumn
            if (rowDelta != 0 || columnDelta != 0) {
                val newLeft = shape.leftColumn() + columnDelta
                val newTop = shape.topRow() + rowDelta
                val newBottom = shape.bottomRow() + rowDelta
                // Past the left edge, the column change is cut so the left side stops at 0; for
                // example, left 2 with change -5 gives newLeft -3, so the change becomes -2.
                // currentColumn is then left unchanged, so later column changes are still measured
                // from the old point.
                if (newLeft < 0) {
                    columnDelta -= newLeft
                } else {
                    currentColumn = column
                }
                if (newTop < 0) {
                    // Moving above the top adds rows at the top instead of clipping; the row
                    // change itself is still applied unchanged.
                    batch.addChange(GrowDiagramImpl(diagram, true, -newTop))
                } else if (newBottom >= diagram.height) {
                    batch.addChange(GrowDiagramImpl(diagram, false, newBottom - diagram.height + 1))
                }
                currentRow = row
                batch.addChange(MoveShapeImpl(shape, rowDelta, columnDelta, additionalShapes, touchingWaypoints))
            }
        }

        /**
         * Ends the batch begun in init before restoring SelectBehaviour or running the callback.
         */
        override fun onMouseReleased(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            diagram.document.history.endBatch()
            if (onFinished == null) {
                behaviour = SelectBehaviour()
                rebuildControlPoints(shape)
            } else {
                onFinished(true)
            }
        }
    }

    /**
     * Moves one waypoint of a connection; Control while dragging adds a bend at that waypoint.
     */
    inner class DragWaypointBehaviour(
        val connection: Connection,
        val controlPoint: Waypoint,
        val onFinished: ((Boolean) -> Unit)? = null
    ) : Behaviour() {

        /**
         * Resets whenever Control is up, so a second bend needs Control released and pressed
         * again.
         */
        private var addedBend = false

        private val history: History = controlPoint.shape.diagram.document.history

        /**
         * Fixed when the behaviour is created: when a batch was already open, its owner is left to
         * end it.
         */
        private val batchAlreadyStarted = history.currentBatch() != null

        init {
            if (!batchAlreadyStarted) {
                history.beginBatch("Drag waypoint point")
            }
        }

        override fun onMouseDragged(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            val batch = history.currentBatch() ?: return
            // Holding Control adds a bend, once per press of the key.
            if (event.isControlDown) {
                if (!addedBend) {
                    batch.addChange(AddBendImpl(connection, controlPoint as WaypointImpl))
                    addedBend = true
                }
            } else {
                addedBend = false
            }
            val clippedRow = max(row, 0)
            val clippedColumn = max(column, 0)
            if (controlPoint.row != clippedRow || controlPoint.column != clippedColumn) {
                // The diagram grows before canMoveControlPoint is asked, so rows can be added even
                // when the move is then refused.
                if (clippedRow >= diagram.height) {
                    batch.addChange(GrowDiagramImpl(diagram, false, clippedRow - diagram.height + 1))
                }
                if (controlPoint.shape.canMoveControlPoint(controlPoint, clippedRow, clippedColumn)) {
                    batch.addChange(
                        MoveWaypointImpl(connection, controlPoint as WaypointImpl, clippedRow, clippedColumn)
                    )
                }
            }
        }

        override fun onMouseReleased(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            // PostMoveWaypoint is added to whatever batch is still open, before this behaviour
            // ends its own batch.
            history.currentBatch()?.addChange(PostMoveWaypoint(connection))
            if (!batchAlreadyStarted) {
                diagram.document.history.endBatch()
            }
            if (onFinished == null) {
                // Setting null and then the connection again makes the change listener fire even
                // when the connection was already selected, so its control points are rebuilt
                // after the drag.
                selectedShape = null
                selectedShape = connection
                behaviour = SelectBehaviour()
            } else {
                onFinished(true)
            }
        }
    }

    /**
     * A press on an existing label drags it, trying the last label in the list first; a press on
     * empty cells does nothing here.
     */
    inner class LabelBehaviour : Behaviour() {
        override fun onMousePressed(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            val label = diagram.labels.asReversed().firstOrNull { it.isTouching(row, column) }
            if (label != null) {
                event.capture()
                behaviour = DragShapeBehaviour(label, row, column) {
                    behaviour = this@LabelBehaviour
                }
            }
        }

        override fun onMouseClicked(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            // A click creates a label with the text "New" at the clicked cell, applied at once
            // rather than inside a batch, and selects it.
            val shape = DiagramLabel(diagram, row, column, "New")
            NewShapeImpl(shape).now()
            selectedShape = shape
        }
    }

    /**
     * Tries each option in turn: a control point of the selected shape, then the body of the
     * selected shape, then the topmost shape under the mouse, and otherwise a rubber-band
     * selection.
     */
    inner class SelectBehaviour : Behaviour() {
        override fun onMousePressed(event: MouseEvent, diagram: Diagram, row: Int, column: Int) {
            val shape = selectedShape
            val controlPoint = controlPoints.firstOrNull { it.row == row && it.column == column }
            if (controlPoint != null) {
                when (shape) {
                    is Box -> {
                        event.capture()
                        behaviour = DragBoxCornerBehaviour(shape, controlPoint)
                        return
                    }

                    is Connection -> {
                        event.capture()
                        // Any control point of a selected Connection is treated as a Waypoint.
                        behaviour = DragWaypointBehaviour(shape, controlPoint as Waypoint)
                        return
                    }

                    else -> {}
                }
            }
            // The selected shape is dragged whenever it is touched, even if another shape lies
            // above it.
            if (shape != null && shape.isTouching(row, column)) {
                selectedShape = shape
                event.capture()
                behaviour = DragShapeBehaviour(shape, row, column)
                return
            }
            // The topmost shape under the mouse is selected.
            for (shapes in diagram.allShapes.asReversed()) {
                for (foundShape in shapes.asReversed()) {
                    if (foundShape.isTouching(row, column)) {
                        selectedShape = foundShape
                        event.capture()
                        behaviour = DragShapeBehaviour(foundShape, row, column)
                        return
                    }
                }
            }
            // A press on empty cells clears the selection and starts a rubber-band rectangle
            // anchored at the press.
            selectedShape = null
            behaviour = DragBoundingBox(diagram, row, column)
            event.capture()
        }
    }

}
