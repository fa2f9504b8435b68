// Stand-in for the glok toolkit: builders for a scene and for containers.
package uk.co.ixrerix.glok.scene.dsl

import uk.co.ixrerix.glok.control.*
import uk.co.ixrerix.glok.scene.*

class SceneBuilder {
    lateinit var root: Node
}

/** Shows the scene that [block] gives a root in [stage], sized [width] by [height]. */
fun scene(stage: Stage, width: Int, height: Int, block: SceneBuilder.() -> Unit) =
    Scene(SceneBuilder().apply(block).root).also {
        stage.scene = it
        stage.resize(width.toFloat(), height.toFloat())
    }

fun borderPane(block: BorderPane.() -> Unit) = BorderPane().apply(block)

fun vBox(block: VBox.() -> Unit) = VBox().apply(block)

/** A tab pane whose tabs each have a close button. */
fun documentTabPane() = TabPane(closeButtons = true)
