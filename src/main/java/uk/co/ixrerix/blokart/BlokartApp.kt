package uk.co.ixrerix.blokart

import java.io.File
import java.util.prefs.Preferences
import javax.swing.SwingUtilities
import uk.co.ixrerix.glok.action.Icons
import uk.co.ixrerix.glok.property.SimpleProperty
import uk.co.ixrerix.glok.scene.Stage

object BlokartApp {

    /**
     * The system property "blokart.preferences" names another node, so that tests leave the
     * user's settings alone.
     */
    private val preferences = Preferences.userRoot().node(System.getProperty("blokart.preferences", "uk/co/ixrerix/blokart"))

    fun preferences(): Preferences = preferences

    /**
     * Created on first use, as BlokartSettings calls preferences() while it initialises.
     */
    val blokartIcons by lazy { Icons(BlokartSettings.iconSizeProperty) }

    val recentFiles = RecentFiles(preferences)

    @JvmStatic
    fun main(args: Array<String>) {
        // All window work runs on the Swing event thread.
        SwingUtilities.invokeLater {
            val stage = Stage()
            val gui = GUI(stage)
            stage.scene?.themeProperty?.bindTo(BlokartTheme.themeProperty)
            stage.resize(BlokartSettings.sceneWidth, BlokartSettings.sceneHeight)
            stage.maximized = BlokartSettings.maximized
            stage.onClosed {
                BlokartSettings.maximized = stage.maximized
                // The size is kept only while not maximized, so the stored size is the one to
                // restore to.
                if (!stage.maximized) {
                    BlokartSettings.sceneWidth = stage.width
                    BlokartSettings.sceneHeight = stage.height
                }
                // save stores the properties that autosave ignores, then flushes the preferences.
                BlokartSettings.save()
            }
            // Each argument opens as a file, resolved against the working directory.
            for (arg in args) {
                gui.openFile(File(arg).absoluteFile)
            }
        }
    }
}

/**
 * The most recently opened or saved files, newest first, kept in the preferences.
 */
class RecentFiles(private val preferences: Preferences) {

    /**
     * Stored as one path per line, and blank lines are skipped when read.
     */
    val filesProperty = SimpleProperty(
        preferences.get("recentFiles", "").lines().filter { it.isNotBlank() }.map { File(it) }
    )
    val files by filesProperty

    fun remember(file: File) {
        // The file moves to the front, any earlier entry for it is dropped, and at most 10 are
        // kept. Entries are compared as absolute paths, so a relative path and an absolute path to
        // the same file count as one.
        filesProperty.value = (listOf(file.absoluteFile) + files.filter { it != file.absoluteFile }).take(10)
        preferences.put("recentFiles", files.joinToString("\n"))
    }
}
