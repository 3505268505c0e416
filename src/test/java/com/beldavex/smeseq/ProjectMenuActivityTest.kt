/*
 * Drives the saved-projects menu activity under Robolectric against real files in the app's
 * projects folder. Each test starts from two saved projects, Older and Newer, plus a blank unsaved
 * current project, then opens the activity and acts through its list, buttons, long-press menu and
 * dialogs. Helpers read the rows from the list's adapter, open a row's long-press menu and pick an
 * entry, or fill and confirm the latest dialog. Results are checked through AppRepository, the
 * list rows and whether the activity is finishing.
 */
package com.beldavex.smeseq

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProjectMenuActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun savedProjects() {
        // Clearing the folder first keeps projects saved by earlier tests out of the list, so
        // exactly two rows exist.
        File(context.filesDir, "projects").deleteRecursively()
        AppRepository.createNewBlankProject("Older")
        val older = ProjectStorageManager.saveProject(context, AppRepository.exportCurrentProject())
        // saveProject returns the file name inside the projects folder. Backdating that file to
        // 1000 ms makes Older sort below Newer even when both are saved within the same
        // millisecond.
        File(File(context.filesDir, "projects"), older).setLastModified(1_000L)
        AppRepository.createNewBlankProject("Newer")
        // Only Newer is saved with a bpm of 140, so the load test can tell which project was
        // loaded.
        AppRepository.setBpm(140)
        ProjectStorageManager.saveProject(context, AppRepository.exportCurrentProject())
        // A fresh unnamed project becomes current, so loading or creating a project has a visible
        // effect.
        AppRepository.createNewBlankProject()
    }

    /**
     * setup() takes the activity through create, start and resume, so its list is filled before a
     * test reads it.
     */
    private fun open() = Robolectric.buildActivity(ProjectMenuActivity::class.java, Intent(context, ProjectMenuActivity::class.java)).setup().get()

    private fun rows(activity: Activity): List<String> {
        val list = activity.findViewById<ListView>(R.id.listSavedProjects)
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
    }

    private fun longPress(activity: Activity, row: Int, menuItem: Int) {
        val list = activity.findViewById<ListView>(R.id.listSavedProjects)
        list.onItemLongClickListener.onItemLongClick(list, null, row, 0)
        // The long-press menu is the latest AlertDialog, and its entries are picked by index.
        // These tests use 0 for rename, 1 for copy, 2 for delete and 3 for export.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(menuItem)
    }

    /**
     * Searches the view tree depth-first and returns the first EditText, or null when there is
     * none.
     */
    private fun firstEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstEditText(view.getChildAt(it)) }
        else -> null
    }

    private fun answer(text: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // With no text, the dialog is confirmed as it stands, as for a delete confirmation. With
        // text, a dialog that has no EditText fails on the !! here.
        text?.let { firstEditText(dialog.window!!.decorView)!!.setText(it) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs work posted by the button's handler, so the list and
        // repository are updated before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsSavedProjectsNewestFirstAndLoadsOne() {
        val activity = open()
        // Newest first: Older's file was backdated in setup.
        assertEquals(listOf("Newer", "Older"), rows(activity))

        val list = activity.findViewById<ListView>(R.id.listSavedProjects)
        // Tapping a row loads that project and closes the menu.
        shadowOf(list).performItemClick(0)

        assertEquals("Newer", AppRepository.getCurrentProjectName())
        assertEquals(140, AppRepository.getBpm())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun createsANewBlankProject() {
        val activity = open()
        activity.findViewById<Button>(R.id.btnNewProject).performClick()
        answer("Fresh")

        assertEquals("Fresh", AppRepository.getCurrentProjectName())
        // A new blank project starts with one pattern.
        assertEquals(1, AppRepository.patterns.size)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exportsAndImportsAProjectFile() {
        val exported = TestDocumentsProvider.uriFor("older.smeseq")
        val menu = open()
        // Row 1 is Older, and menu entry 3 starts a document request for a result. It is answered
        // below with the provider Uri, so the project is written to the test's documents folder.
        longPress(menu, 1, 3)
        val request = shadowOf(menu).nextStartedActivityForResult
        shadowOf(menu).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(exported))
        // The written file is JSON that carries the project name.
        assertTrue(File(TestDocumentsProvider.root, "older.smeseq").readText().contains("\"name\": \"Older\""))

        // Resetting the current project makes the later name check prove the import rather than
        // the earlier export.
        AppRepository.createNewBlankProject()
        val importer = open()
        importer.findViewById<Button>(R.id.btnImportProject).performClick()
        val pick = shadowOf(importer).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(importer).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(exported))

        assertEquals("Older", AppRepository.getCurrentProjectName())
        assertTrue(importer.isFinishing)
    }

    @Test
    fun renamesCopiesAndDeletesAfterConfirming() {
        val activity = open()
        longPress(activity, 1, 0)
        answer("Renamed")
        // Rows are compared as sets, so the test does not depend on how renamed or copied files
        // sort by age.
        assertEquals(setOf("Newer", "Renamed"), rows(activity).toSet())

        // Rows are looked up by name for the same reason.
        longPress(activity, rows(activity).indexOf("Renamed"), 1)
        answer("Twin")
        assertEquals(setOf("Newer", "Renamed", "Twin"), rows(activity).toSet())

        longPress(activity, rows(activity).indexOf("Twin"), 2)
        // Choosing delete only opens a confirmation; the row stays until answer() presses the
        // positive button.
        assertEquals(3, rows(activity).size)
        answer()
        assertEquals(setOf("Newer", "Renamed"), rows(activity).toSet())
    }
}
