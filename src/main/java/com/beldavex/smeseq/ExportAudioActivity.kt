/*
 * Presents export options for the current project and runs the export through the system document
 * pickers. The export click copies the current selections into the pending fields. It then opens
 * either a create-document picker for one file or a document-tree picker for a folder.
 * onActivityResult passes the returned Uri to AudioExportRenderer on a background daemon thread,
 * and progress text comes back through updateStatus. When the export finishes or throws, the
 * running flag is reset and the summary or error is shown. refreshUiState keeps the visibility and
 * enabled state of each option in step with the chosen format and the running flag.
 */
package com.beldavex.smeseq

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.beldavex.smeseq.AudioExportRenderer.ExportFormat
import com.beldavex.smeseq.AudioExportRenderer.MidiExportMode
import kotlin.concurrent.thread

class ExportAudioActivity : AppCompatActivity() {

    companion object {
        /**
         * The two request codes let onActivityResult tell a single-file result (export the whole
         * song) from a folder result (export one file per track).
         */
        private const val REQUEST_CREATE_FILE = 2201
        private const val REQUEST_OPEN_TREE = 2202
    }

    private lateinit var btnBack: Button
    private lateinit var btnExport: Button

    private lateinit var rgExportMode: RadioGroup
    private lateinit var rgFormat: RadioGroup
    private lateinit var rgTail: RadioGroup
    private lateinit var rgMidiMode: RadioGroup
    private lateinit var tvMidiModeTitle: TextView
    private lateinit var tvExportStatus: TextView

    /**
     * Blocks a second export while one runs. It is written only through setExportRunning, and
     * refreshUiState reads it to decide which option groups stay enabled.
     */
    private var exportRunning = false
    /**
     * The choices are captured when the picker opens and read back in onActivityResult, so the
     * result handler uses the selection that chose the picker, not the state on return. They are
     * kept in the saved state, since the activity may be recreated while the picker is open.
     */
    private var pendingFormat: ExportFormat = ExportFormat.WAV
    private var pendingKeepTail: Boolean = true
    private var pendingMidiMode: MidiExportMode = MidiExportMode.TYPE_1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveMode.install(this)
        setContentView(R.layout.activity_export_audio)
        UiText.apply(findViewById(android.R.id.content))

        btnBack = findViewById(R.id.btnBack)
        btnExport = findViewById(R.id.btnExport)

        rgExportMode = findViewById(R.id.rgExportMode)
        rgFormat = findViewById(R.id.rgFormat)
        rgTail = findViewById(R.id.rgTail)
        rgMidiMode = findViewById(R.id.rgMidiMode)
        tvMidiModeTitle = findViewById(R.id.tvMidiModeTitle)
        tvExportStatus = findViewById(R.id.tvExportStatus)
        // The keys must match those in onSaveInstanceState, so that a picker result arriving after
        // recreation still sees the choices made before the picker opened.
        savedInstanceState?.let { state ->
            pendingFormat = ExportFormat.valueOf(state.getString("pendingFormat", pendingFormat.name))
            pendingKeepTail = state.getBoolean("pendingKeepTail", pendingKeepTail)
            pendingMidiMode = MidiExportMode.valueOf(state.getString("pendingMidiMode", pendingMidiMode.name))
        }

        btnBack.setOnClickListener { finish() }

        // rgTail gets no listener because no other control's state depends on it. The tail group's
        // own enabled state follows rgExportMode, which does have one.
        rgExportMode.setOnCheckedChangeListener { _, _ -> refreshUiState() }
        rgFormat.setOnCheckedChangeListener { _, _ -> refreshUiState() }
        rgMidiMode.setOnCheckedChangeListener { _, _ -> refreshUiState() }

        btnExport.setOnClickListener {
            // This second check covers a click that lands before the disabled state of the button
            // takes effect.
            if (exportRunning) return@setOnClickListener
            startExportFlow()
        }

        // The first pass sets MIDI visibility and enabled states before any user interaction.
        refreshUiState()
    }

    override fun onResume() {
        super.onResume()
        ImmersiveMode.apply(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pendingFormat", pendingFormat.name)
        outState.putBoolean("pendingKeepTail", pendingKeepTail)
        outState.putString("pendingMidiMode", pendingMidiMode.name)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            ImmersiveMode.apply(this)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns here without side effects. exportRunning is still false,
        // because it is only set once an export is launched.
        if (resultCode != RESULT_OK || data == null) return
        val uri = data.data ?: return

        when (requestCode) {
            REQUEST_CREATE_FILE -> launchFullSongExport(uri, pendingFormat, pendingKeepTail, pendingMidiMode)
            REQUEST_OPEN_TREE -> launchStemExport(uri, pendingFormat, pendingKeepTail, pendingMidiMode)
        }
    }

    private fun startExportFlow() {
        pendingFormat = selectedFormat()
        pendingKeepTail = shouldKeepTailForCurrentSelection()
        pendingMidiMode = selectedMidiMode()

        // For MIDI, the MIDI mode decides between a folder and a single file, and rgExportMode is
        // ignored (refreshUiState disables it). For example, MIDI with SEPARATE_FILES opens the
        // tree picker even if the full-song button is checked.
        val wantsStem = when (pendingFormat) {
            ExportFormat.MIDI -> pendingMidiMode == MidiExportMode.SEPARATE_FILES
            else -> rgExportMode.checkedRadioButtonId == R.id.rbStemExport
        }

        if (wantsStem) {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_OPEN_TREE)
        } else {
            // CATEGORY_OPENABLE asks only for locations that can be opened as a stream.
            // EXTRA_TITLE pre-fills the suggested name, which the user may still change.
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mimeTypeFor(pendingFormat)
                putExtra(Intent.EXTRA_TITLE, defaultSongFileName(pendingFormat, pendingMidiMode))
            }
            startActivityForResult(intent, REQUEST_CREATE_FILE)
        }
    }

    private fun launchFullSongExport(uri: Uri, format: ExportFormat, keepTail: Boolean, midiMode: MidiExportMode) {
        // Called on the UI thread, so updateStatus runs at once and its start message replaces any
        // MIDI hint that refreshUiState just wrote.
        setExportRunning(true)
        updateStatus("开始导出${formatLabel(format)}…")
        // The renderer gets applicationContext plus ::updateStatus as its progress callback. The
        // callback is safe to call from this worker because it posts to the UI thread.
        thread(isDaemon = true, name = "SME-Export-Full") {
            try {
                val summary = AudioExportRenderer.exportFullSong(
                    applicationContext,
                    uri,
                    format,
                    keepTail,
                    ::updateStatus,
                    midiMode
                )
                runOnUiThread {
                    // Order matters: setExportRunning(false) calls refreshUiState, which for MIDI
                    // overwrites the status with the structure hint. The summary assigned next
                    // must come after it to remain visible.
                    setExportRunning(false)
                    tvExportStatus.text = summary.description
                    Toast.makeText(this, summary.description, Toast.LENGTH_LONG).show()
                }
            } catch (t: Throwable) {
                // Catching Throwable means any failure, including errors, still re-enables the
                // controls. A null message falls back to a generic failure text.
                runOnUiThread {
                    setExportRunning(false)
                    val msg = t.message ?: "导出失败"
                    tvExportStatus.text = "导出失败：$msg"
                    Toast.makeText(this, "导出失败：$msg", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Mirrors launchFullSongExport, except that the Uri is a document tree and exportStems writes
     * one output per track under it.
     */
    private fun launchStemExport(uri: Uri, format: ExportFormat, keepTail: Boolean, midiMode: MidiExportMode) {
        setExportRunning(true)
        updateStatus("开始分轨导出${formatLabel(format)}…")
        thread(isDaemon = true, name = "SME-Export-Stems") {
            try {
                val summary = AudioExportRenderer.exportStems(
                    applicationContext,
                    uri,
                    format,
                    keepTail,
                    ::updateStatus,
                    midiMode
                )
                runOnUiThread {
                    setExportRunning(false)
                    tvExportStatus.text = summary.description
                    Toast.makeText(this, summary.description, Toast.LENGTH_LONG).show()
                }
            } catch (t: Throwable) {
                runOnUiThread {
                    setExportRunning(false)
                    val msg = t.message ?: "导出失败"
                    tvExportStatus.text = "导出失败：$msg"
                    Toast.makeText(this, "导出失败：$msg", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Any unmatched id, including -1 when nothing is checked, falls back to WAV.
     */
    private fun selectedFormat(): ExportFormat {
        return when (rgFormat.checkedRadioButtonId) {
            R.id.rbMp3 -> ExportFormat.MP3
            R.id.rbOgg -> ExportFormat.OGG
            R.id.rbMidi -> ExportFormat.MIDI
            else -> ExportFormat.WAV
        }
    }

    /**
     * Unmatched or unchecked ids default to TYPE_1, matching the default of defaultSongFileName.
     */
    private fun selectedMidiMode(): MidiExportMode {
        return when (rgMidiMode.checkedRadioButtonId) {
            R.id.rbMidiType0 -> MidiExportMode.TYPE_0
            R.id.rbMidiSeparateFiles -> MidiExportMode.SEPARATE_FILES
            else -> MidiExportMode.TYPE_1
        }
    }

    /**
     * The tail is kept only for non-MIDI full-song exports where cut-tail is not checked. For
     * example, a WAV stem export returns false whatever rgTail shows, and an unchecked rgTail
     * counts as keep.
     */
    private fun shouldKeepTailForCurrentSelection(): Boolean {
        if (selectedFormat() == ExportFormat.MIDI) return false
        if (rgExportMode.checkedRadioButtonId != R.id.rbFullSong) return false
        return rgTail.checkedRadioButtonId != R.id.rbCutTail
    }

    private fun refreshUiState() {
        val isMidi = selectedFormat() == ExportFormat.MIDI
        rgMidiMode.visibility = if (isMidi) View.VISIBLE else View.GONE
        tvMidiModeTitle.visibility = if (isMidi) View.VISIBLE else View.GONE

        // The export-mode group is dimmed to 0.4 alpha and disabled both for MIDI and during an
        // export.
        val exportModeEnabled = !exportRunning && !isMidi
        rgExportMode.alpha = if (exportModeEnabled) 1f else 0.4f
        for (i in 0 until rgExportMode.childCount) {
            rgExportMode.getChildAt(i).isEnabled = exportModeEnabled
        }

        // Tail choice only matters for full-song exports, so it is additionally disabled when stem
        // export is checked.
        val tailEnabled = exportModeEnabled && rgExportMode.checkedRadioButtonId == R.id.rbFullSong
        rgTail.alpha = if (tailEnabled) 1f else 0.4f
        for (i in 0 until rgTail.childCount) {
            rgTail.getChildAt(i).isEnabled = tailEnabled
        }

        val midiModeEnabled = !exportRunning && isMidi
        for (i in 0 until rgMidiMode.childCount) {
            rgMidiMode.getChildAt(i).isEnabled = midiModeEnabled
        }

        // The hint replaces whatever status text was shown, including a previous export summary,
        // each time format or MIDI mode changes.
        if (isMidi) {
            val hint = when (selectedMidiMode()) {
                MidiExportMode.TYPE_0 -> "当前 MIDI 结构：Type 0（单文件单轨）"
                MidiExportMode.TYPE_1 -> "当前 MIDI 结构：Type 1（单文件多轨）"
                MidiExportMode.SEPARATE_FILES -> "当前 MIDI 结构：Separate Files（每轨一个 .mid）"
            }
            tvExportStatus.text = hint
        }
    }

    /**
     * runOnUiThread executes immediately when already on the UI thread and otherwise posts. This
     * makes the method usable both from the click path and as the worker's progress callback.
     */
    private fun updateStatus(message: String) {
        runOnUiThread { tvExportStatus.text = message }
    }

    /**
     * rgFormat children are only toggled here, since refreshUiState never touches them. The
     * export-mode children set here are then recomputed by refreshUiState with the same result.
     */
    private fun setExportRunning(running: Boolean) {
        exportRunning = running
        btnExport.isEnabled = !running
        btnBack.isEnabled = !running
        for (i in 0 until rgExportMode.childCount) rgExportMode.getChildAt(i).isEnabled = !running
        for (i in 0 until rgFormat.childCount) rgFormat.getChildAt(i).isEnabled = !running
        refreshUiState()
    }

    /**
     * The leading space lets the label be appended directly to the status prefix.
     */
    private fun formatLabel(format: ExportFormat): String = when (format) {
        ExportFormat.WAV -> " WAV"
        ExportFormat.MP3 -> " MP3"
        ExportFormat.OGG -> " OGG"
        ExportFormat.MIDI -> " MIDI"
    }

    private fun mimeTypeFor(format: ExportFormat): String = when (format) {
        ExportFormat.WAV -> "audio/wav"
        ExportFormat.MP3 -> "audio/mpeg"
        ExportFormat.OGG -> "audio/ogg"
        ExportFormat.MIDI -> "audio/midi"
    }

    private fun extensionFor(format: ExportFormat): String = when (format) {
        ExportFormat.WAV -> "wav"
        ExportFormat.MP3 -> "mp3"
        ExportFormat.OGG -> "ogg"
        ExportFormat.MIDI -> "mid"
    }

    /**
     * Characters matched by the regex class become underscores, and a name that is blank
     * afterwards falls back to the default base. For example, project "My:Song" with MIDI TYPE_0
     * gives "My_Song_Type0.mid", while WAV gives "My_Song.wav".
     */
    private fun defaultSongFileName(format: ExportFormat, midiMode: MidiExportMode = MidiExportMode.TYPE_1): String {
        val baseName = AppRepository.getCurrentProjectName().replace(Regex("[\\/:*?\"<>|]"), "_").ifBlank { "SMESequencer" }
        val suffix = if (format == ExportFormat.MIDI) {
            when (midiMode) {
                MidiExportMode.TYPE_0 -> "_Type0"
                MidiExportMode.TYPE_1 -> "_Type1"
                MidiExportMode.SEPARATE_FILES -> "_Tracks"
            }
        } else {
            ""
        }
        return "$baseName$suffix.${extensionFor(format)}"
    }
}
