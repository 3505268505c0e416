/*
 * Shows one list row per soundfont, the bundled default first and then the repository's project
 * soundfonts, each with its number of presets. Adding goes from the system document picker into
 * addSoundfont, which copies the file into app storage, or records only its Uri when the copy
 * fails. Deleting goes through a confirmation dialog to AppRepository.removeSoundfont. After each
 * change refreshList re-reads the repository, so projectSoundfonts stays aligned with the adapter
 * rows, offset by one for the default. Preset counts come from presetsOf, which fills the
 * repository cache on the first successful read.
 */
package com.beldavex.smeseq

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Lists the bundled default soundfont and the project's soundfonts with their preset counts, adds
 * an .sf2 or .sf3 picked with the document picker, and deletes a project soundfont after
 * confirming. The bundled default cannot be deleted.
 */
class SoundfontManagerActivity : AppCompatActivity() {
    private lateinit var tvSoundfontStatus: TextView
    private lateinit var listSoundfonts: ListView
    private lateinit var adapter: ArrayAdapter<String>

    /**
     * Row 0 is the bundled default; the project's soundfonts follow in list order.
     */
    private var projectSoundfonts: List<ProjectSoundfontData> = emptyList()

    /**
     * Registered as a field because an activity must register result launchers before it is
     * started; the Uri is null when the picker is cancelled.
     */
    private val addSoundfontLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) addSoundfont(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveMode.install(this)
        setContentView(R.layout.activity_soundfont_manager)
        // Runs before refreshList, which reads from AppRepository.
        AppRuntimeBootstrap.ensureReady(applicationContext)

        tvSoundfontStatus = findViewById(R.id.tvSoundfontStatus)
        listSoundfonts = findViewById(R.id.listSoundfonts)
        // The adapter gets a mutable list because refreshList clears and refills it.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        listSoundfonts.adapter = adapter

        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnAddSoundfont).setOnClickListener {
            // The generic type comes last, so files the provider does not tag as soundfonts can
            // still be picked.
            addSoundfontLauncher.launch(arrayOf("audio/x-soundfont", "application/octet-stream", "*/*"))
        }
        listSoundfonts.setOnItemClickListener { _, _, position, _ ->
            val soundfont = projectSoundfonts.getOrNull(position - 1)
            if (soundfont == null) {
                tvSoundfontStatus.text = getString(R.string.status_default_soundfont_cannot_delete)
            } else {
                confirmDelete(soundfont)
            }
        }
        refreshList()
    }

    private fun refreshList() {
        // Taken again on every refresh, so the list reflects adds and deletes made through the
        // repository.
        projectSoundfonts = AppRepository.getSoundfontsCopy()
        adapter.clear()
        // If the bundled presets are not available, the default row shows 0 presets.
        adapter.add(
            getString(
                R.string.label_soundfont_default_installed,
                AppRepository.getBundledDefaultSoundfontName(),
                AppRepository.getBundledDefaultPresets()?.size ?: 0
            )
        )
        adapter.addAll(projectSoundfonts.map { soundfont ->
            getString(R.string.label_soundfont_local_copied, soundfont.displayName, presetsOf(soundfont).size)
        })
        adapter.notifyDataSetChanged()
        // The count includes the bundled default, hence the + 1.
        tvSoundfontStatus.text = getString(R.string.status_soundfont_count, projectSoundfonts.size + 1)
    }

    /**
     * Presets are read once from the local copy and then kept in the repository's cache.
     */
    private fun presetsOf(soundfont: ProjectSoundfontData): List<InstrumentCatalog.Preset> {
        // A cached list is returned as it is; a missing local path or a failed read returns an
        // empty list without caching, so the read is tried again on the next refresh.
        AppRepository.getCachedSoundfontPresets(soundfont.id)?.let { return it }
        val presets = soundfont.localPath
            ?.let { path -> runCatching { SoundfontMetadataReader.readPresets(File(path)) }.getOrNull() }
            ?: return emptyList()
        AppRepository.putCachedSoundfontPresets(soundfont.id, presets)
        return presets
    }

    private fun addSoundfont(uri: Uri) {
        // The provider's display name is preferred; otherwise the text after the last slash of the
        // Uri's last path segment is used.
        val displayName = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')
        // A soundfont that cannot be copied into app storage is kept as a link to its Uri.
        val localFile = runCatching { SoundfontStorage.importFromUri(this, uri, displayName) }.getOrNull()
        if (localFile == null) {
            AppRepository.addSoundfont(displayName, uri.toString())
            refreshList()
            tvSoundfontStatus.text = getString(R.string.status_soundfont_fallback, displayName)
            return
        }
        // The copy succeeded, so both the source Uri and the local path are stored.
        AppRepository.importSoundfont(displayName, uri.toString(), localFile.absolutePath)
        refreshList()
        // The count is read from the last listed soundfont after the refresh, and presetsOf caches
        // it on the way.
        tvSoundfontStatus.text = getString(
            R.string.status_soundfont_added,
            displayName,
            presetsOf(projectSoundfonts.last()).size
        )
    }

    private fun confirmDelete(soundfont: ProjectSoundfontData) {
        // The cancel button has no listener, so it only closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_delete_soundfont)
            .setMessage(getString(R.string.dialog_delete_soundfont_message, soundfont.displayName))
            .setPositiveButton(R.string.action_delete) { _, _ ->
                AppRepository.removeSoundfont(soundfont.id)
                refreshList()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Immersive mode is applied again on every resume.
        ImmersiveMode.apply(this)
    }
}
