/*
 * Lists saved projects and lets the user load, create, import, export, rename, copy or delete
 * them. refreshList pulls items from ProjectStorageManager into projectItems and puts their names
 * into the adapter in the same order, so a row position indexes projectItems directly. Loading,
 * importing or creating a project hands it to AppRepository and then finishes the activity. Export
 * takes two steps: a click stores the file name in pendingExportFileName, then the CreateDocument
 * callback reads it, clears it, loads that project and writes it to the chosen URI.
 */
package com.beldavex.smeseq

import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class ProjectMenuActivity : AppCompatActivity() {

    private lateinit var btnBack: Button
    private lateinit var btnNewProject: Button
    private lateinit var btnImportProject: Button
    private lateinit var btnExportProject: Button

    private lateinit var tvProjectMenuStatus: TextView
    private lateinit var listSavedProjects: ListView

    private lateinit var adapter: ArrayAdapter<String>

    /**
     * Same order as the adapter rows, so row i is projectItems[i]; it is replaced on every
     * refreshList.
     */
    private var projectItems: List<ProjectStorageManager.ProjectListItem> = emptyList()
    /**
     * Set only by a tap on a row, before the load is tried; while it is null the export button
     * shows a toast and does nothing else.
     */
    private var selectedFileName: String? = null

    /**
     * Carries the chosen file name from the launch to the result callback, which cannot receive it
     * any other way.
     */
    private var pendingExportFileName: String? = null

    /**
     * Declared as a field initializer because the Activity Result API requires launchers to be
     * registered before the activity reaches STARTED.
     */
    private val importProjectLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@registerForActivityResult

            // A null result means the picked document could not be turned into a project.
            val imported = ProjectStorageManager.importProjectFromUri(this, uri)
            if (imported == null) {
                Toast.makeText(this, "导入失败", Toast.LENGTH_SHORT).show()
                return@registerForActivityResult
            }

            // The imported project becomes the current one, and finishing returns the user to the
            // previous screen.
            AppRepository.importCurrentProject(imported)

            Toast.makeText(this, "已导入工程：${imported.name}", Toast.LENGTH_SHORT).show()
            finish()
        }

    private val exportProjectLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            val fileName = pendingExportFileName
            // Cleared before the null checks, so a cancelled picker also drops the pending name
            // and a later export cannot reuse it.
            pendingExportFileName = null

            if (uri == null || fileName == null) return@registerForActivityResult

            // The project is reloaded from storage by file name at this point, so the exported
            // data is whatever is saved when the file is written.
            val project = ProjectStorageManager.loadProject(this, fileName)
            if (project == null) {
                Toast.makeText(this, "导出失败：找不到工程", Toast.LENGTH_SHORT).show()
                return@registerForActivityResult
            }

            val ok = ProjectStorageManager.exportProjectToUri(this, project, uri)

            Toast.makeText(
                this,
                if (ok) "工程导出完成" else "工程导出失败",
                Toast.LENGTH_SHORT
            ).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveMode.install(this)
        setContentView(R.layout.activity_project_menu)
        UiText.apply(findViewById(android.R.id.content))

        btnBack = findViewById(R.id.btnBack)
        btnNewProject = findViewById(R.id.btnNewProject)
        btnImportProject = findViewById(R.id.btnImportProject)
        btnExportProject = findViewById(R.id.btnExportProject)

        tvProjectMenuStatus = findViewById(R.id.tvProjectMenuStatus)
        listSavedProjects = findViewById(R.id.listSavedProjects)

        // The activated row layout combined with CHOICE_MODE_SINGLE highlights the row that was
        // last tapped.
        adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_activated_1,
            mutableListOf()
        )
        listSavedProjects.adapter = adapter
        listSavedProjects.choiceMode = ListView.CHOICE_MODE_SINGLE

        // This must run after the adapter is assigned, because refreshList fills the adapter.
        refreshList()

        btnBack.setOnClickListener {
            finish()
        }

        btnNewProject.setOnClickListener {
            showNewProjectDialog()
        }

        btnImportProject.setOnClickListener {
            importProjectLauncher.launch(
                arrayOf(
                    "application/octet-stream",
                    "application/json",
                    "*/*"
                )
            )
        }

        btnExportProject.setOnClickListener {
            val fileName = selectedFileName
            if (fileName == null) {
                Toast.makeText(this, "请先在右侧选择一个已保存工程", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The item is looked up again by file name because the list may have been refreshed
            // since the selection; if the name is gone, the click does nothing.
            val item = projectItems.find { it.fileName == fileName } ?: return@setOnClickListener
            pendingExportFileName = item.fileName

            // A project named "Song" gives the suggested file name "Song.smeseq".
            val suggestedTitle = item.projectName + ".smeseq"
            exportProjectLauncher.launch(suggestedTitle)
        }

        listSavedProjects.setOnItemClickListener { _, _, position, _ ->
            if (position !in projectItems.indices) return@setOnItemClickListener
            val item = projectItems[position]
            // This is recorded before loading, so if the load fails the row stays selected for the
            // export button.
            selectedFileName = item.fileName

            val loaded = ProjectStorageManager.loadProject(this, item.fileName)
            if (loaded == null) {
                Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show()
                return@setOnItemClickListener
            }

            AppRepository.importCurrentProject(loaded)

            Toast.makeText(this, "已加载工程：${loaded.name}", Toast.LENGTH_SHORT).show()
            finish()
        }

        listSavedProjects.setOnItemLongClickListener { _, _, position, _ ->
            if (position !in projectItems.indices) return@setOnItemLongClickListener true
            showProjectItemMenu(projectItems[position])
            true
        }
    }

    private fun refreshList() {
        projectItems = ProjectStorageManager.listProjects(this)

        adapter.clear()
        adapter.addAll(projectItems.map { it.projectName })
        adapter.notifyDataSetChanged()

        tvProjectMenuStatus.text = if (projectItems.isEmpty()) {
            UiText.get(this, "no_saved_projects", "No saved projects yet")
        } else {
            UiText.get(this, "tap_to_load_long_press_to_manage", "Tap to load, long-press to manage")
        }
    }

    private fun showNewProjectDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText("Untitled Project")
        }

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "new_project", "New Project"))
            .setView(input)
            .setPositiveButton(UiText.get(this, "create", "Create")) { _, _ ->
                val name = input.text.toString().trim().ifEmpty { "Untitled Project" }
                // The list is not refreshed here because the activity finishes right after
                // creating the project.
                AppRepository.createNewBlankProject(name)
                Toast.makeText(this, UiText.format(this, "project_created", name), Toast.LENGTH_SHORT).show()
                finish()
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun showProjectItemMenu(item: ProjectStorageManager.ProjectListItem) {
        val items = arrayOf(
            UiText.get(this, "rename", "Rename"),
            UiText.get(this, "copy", "Copy"),
            UiText.get(this, "delete", "Delete"),
            UiText.get(this, "export_project", "Export Project")
        )

        AlertDialog.Builder(this)
            .setTitle(item.projectName)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showRenameDialog(item)
                    1 -> showCopyDialog(item)
                    2 -> confirmDelete(item)
                    3 -> {
                        // This uses the same export path as the export button but takes the file
                        // name from the long-pressed row instead of selectedFileName.
                        pendingExportFileName = item.fileName
                        val suggestedTitle = item.projectName + ".smeseq"
                        exportProjectLauncher.launch(suggestedTitle)
                    }
                }
            }
            .show()
    }

    private fun showRenameDialog(item: ProjectStorageManager.ProjectListItem) {
        val input = EditText(this).apply {
            setText(item.projectName)
        }

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "rename_project", "Rename Project"))
            .setView(input)
            .setPositiveButton(UiText.get(this, "save", "Save")) { _, _ ->
                val newName = input.text.toString().trim()
                // An empty name closes the dialog without changes and without a message.
                if (newName.isEmpty()) return@setPositiveButton

                // A null result means the rename failed; the message text names a duplicate name
                // as one possible cause.
                val renamed = ProjectStorageManager.renameProject(this, item.fileName, newName)
                if (renamed == null) {
                    Toast.makeText(this, UiText.get(this, "rename_failed", "Rename failed, possibly duplicate name"), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                Toast.makeText(this, UiText.get(this, "renamed", "Renamed"), Toast.LENGTH_SHORT).show()
                // The list is reloaded so that the new name and file name replace the stale entry.
                refreshList()
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun showCopyDialog(item: ProjectStorageManager.ProjectListItem) {
        val input = EditText(this).apply {
            setText(item.projectName + " Copy")
        }

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "copy_project", "Copy Project"))
            .setView(input)
            .setPositiveButton(UiText.get(this, "copy", "Copy")) { _, _ ->
                val newName = input.text.toString().trim()
                // An empty name closes the dialog without copying and without a message.
                if (newName.isEmpty()) return@setPositiveButton

                val copied = ProjectStorageManager.copyProject(this, item.fileName, newName)
                if (copied == null) {
                    Toast.makeText(this, UiText.get(this, "copy_failed", "Copy failed"), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                Toast.makeText(this, UiText.get(this, "project_copied", "Project copied"), Toast.LENGTH_SHORT).show()
                // The list is reloaded so that the new copy appears as a row.
                refreshList()
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun confirmDelete(item: ProjectStorageManager.ProjectListItem) {
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "delete_project", "Delete Project"))
            .setMessage("确定删除 ${item.projectName} 吗？")
            .setPositiveButton(UiText.get(this, "delete", "Delete")) { _, _ ->
                val ok = ProjectStorageManager.deleteProject(this, item.fileName)

                Toast.makeText(
                    this,
                    if (ok) UiText.get(this, "deleted", "Deleted") else UiText.get(this, "delete_failed", "Delete failed"),
                    Toast.LENGTH_SHORT
                ).show()
                // The list is reloaded even after a failed delete, so that the rows match storage.
                refreshList()
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Immersive mode is applied again on return, for example after a system file picker
        // closes.
        ImmersiveMode.apply(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus after a dialog or system UI closes applies immersive mode again.
        if (hasFocus) ImmersiveMode.apply(this)
    }
}
