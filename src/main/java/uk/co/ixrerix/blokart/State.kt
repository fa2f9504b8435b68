/*
 * Exposes the state of the currently selected tab as observable values for the rest of the UI to
 * bind to. The incoming tab is narrowed to a DocumentTab. Every other property is derived from it,
 * either by mapping it or by following a property on that tab, its document view or its document,
 * so switching tabs re-targets them all at once. Flags about the selection are chained one step
 * further, from the selected shape. While no document tab is current, the indirect properties
 * report the fallback values passed to them.
 */
package uk.co.ixrerix.blokart

import java.io.File

import uk.co.ixrerix.blokart.model.BoxOrConnection
import uk.co.ixrerix.blokart.model.Box
import uk.co.ixrerix.blokart.model.Connection
import uk.co.ixrerix.blokart.model.DiagramLabel
import uk.co.ixrerix.blokart.model.Document
import uk.co.ixrerix.blokart.model.Shape
import uk.co.ixrerix.glok.control.Tab
import uk.co.ixrerix.glok.property.DefaultIndirectObservableValue
import uk.co.ixrerix.glok.property.DefaultIndirectProperty
import uk.co.ixrerix.glok.property.ObservableValue
import uk.co.ixrerix.glok.property.Property
import uk.co.ixrerix.glok.property.SimpleProperty
import uk.co.ixrerix.glok.property.UnaryFunction
import uk.co.ixrerix.glok.property.boilerplate.BooleanUnaryFunction
import uk.co.ixrerix.glok.property.boilerplate.DefaultIndirectObservableBoolean
import uk.co.ixrerix.glok.property.boilerplate.DefaultIndirectObservableOptionalInt
import uk.co.ixrerix.glok.property.boilerplate.DefaultIndirectObservableString
import uk.co.ixrerix.glok.property.boilerplate.ObservableBoolean
import uk.co.ixrerix.glok.property.boilerplate.ObservableOptionalInt
import uk.co.ixrerix.glok.property.boilerplate.ObservableString
import uk.co.ixrerix.glok.property.boilerplate.StringUnaryFunction
import uk.co.ixrerix.glok.property.functions.and
import uk.co.ixrerix.glok.property.functions.not

class State(tabProperty: ObservableValue<Tab?>) {

    // The mode used while no document tab is selected.
    private val defaultModeProperty = SimpleProperty(Mode.SELECT)

    /**
     * A tab that is not a DocumentTab maps to null, so every derived property treats it the same
     * as having no tab at all.
     */
    val currentTabProperty = UnaryFunction(tabProperty) { it as? DocumentTab }
    val currentTab by currentTabProperty
    val noCurrentTabProperty: ObservableBoolean = currentTabProperty.isNull()

    /**
     * The second argument, true, is the fallback reported while no document tab is current; the
     * redo flag below follows the same pattern.
     */
    val undoableProperty = DefaultIndirectObservableBoolean(currentTabProperty, true) { it.documentView.document.history.undoableProperty }

    val redoableProperty: ObservableBoolean = DefaultIndirectObservableBoolean(currentTabProperty, true) { it.documentView.document.history.redoableProperty }

    val currentFileProperty: ObservableValue<File?> = DefaultIndirectObservableValue(currentTabProperty, null) { it.fileProperty }

    val currentTabTitleProperty: ObservableString = DefaultIndirectObservableString(currentTabProperty, "") { it.titleProperty }
    /**
     * A blank title, including one made only of spaces, yields just "Blokart"; a title of "plan"
     * yields "Blokart - plan".
     */
    val windowTitleProperty = StringUnaryFunction(currentTabTitleProperty) { title ->
        if (title.isBlank()) "Blokart" else "Blokart - $title"
    }

    val currentDocumentProperty = UnaryFunction(currentTabProperty) { it?.documentView?.document }
    val currentDocument by currentDocumentProperty

    /**
     * Follows the current tab's own modeProperty, so each tab keeps its own mode. It falls back to
     * defaultModeProperty while no document tab is current.
     */
    val modeProperty: Property<Mode> = DefaultIndirectProperty(currentTabProperty, defaultModeProperty) { it.modeProperty }
    var mode by modeProperty

    val selectedShapeProperty: ObservableValue<Shape?> = DefaultIndirectObservableValue(currentTabProperty, null) { it.documentView.selectedShapeProperty }
    val selectedShape by selectedShapeProperty
    /**
     * Indirect twice over: it changes both when the selection moves to another shape and when the
     * selected shape's own description changes.
     */
    val selectedShapeDescription: ObservableString = DefaultIndirectObservableString(selectedShapeProperty, "") { it.observableDescription }

    val noSelectedShapeProperty: ObservableBoolean = selectedShapeProperty.isNull()
    val labelSelectedProperty = BooleanUnaryFunction(selectedShapeProperty) { it is DiagramLabel }

    val boxOrConnectionSelectedProperty = BooleanUnaryFunction(selectedShapeProperty) { it is BoxOrConnection }
    val notBoxOrConnectionSelectedProperty: ObservableBoolean = !boxOrConnectionSelectedProperty

    val boxSelectedProperty = BooleanUnaryFunction(selectedShapeProperty) { it is Box }
    val connectionSelectedProperty = BooleanUnaryFunction(selectedShapeProperty) { it is Connection }

    /**
     * True only for a Box with no fill or for any Connection. A filled Box gives false from the
     * second operand, and a label or an empty selection gives false from the first operand.
     */
    val selectedShapeHasLinesProperty: ObservableBoolean = boxOrConnectionSelectedProperty and
            DefaultIndirectObservableBoolean(selectedShapeProperty, true) { shape -> if (shape is Box) shape.fillProperty.isNull() else TRUE_PROPERTY }


    /**
     * Row and column are optional ints and are null while no document tab is current.
     */
    val cursorRowProperty: ObservableOptionalInt = DefaultIndirectObservableOptionalInt(currentTabProperty, null) { it.documentView.cursorRowProperty }
    val cursorColumnProperty: ObservableOptionalInt = DefaultIndirectObservableOptionalInt(currentTabProperty, null) { it.documentView.cursorColumnProperty }

    val caretInDiagramProperty: ObservableBoolean = DefaultIndirectObservableBoolean(currentTabProperty, true) { it.documentView.caretInDiagramProperty }

    val hintProperty: ObservableString = DefaultIndirectObservableString(currentTabProperty, "") { it.documentView.hintProperty }

}
