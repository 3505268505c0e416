package com.beldavex.smeseq

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.math.roundToLong

fun updateVolumeLabel(label: TextView, context: Context, track: AudioTrackData) {
    label.text = "${UiText.get(context, "volume", "Volume")}: ${MixerEffectSpecs.volumeDbText(track.volume)}"
}

fun updatePanLabel(label: TextView, context: Context, track: AudioTrackData) {
    label.text = "${UiText.get(context, "pan", "Pan")}: ${MixerEffectSpecs.panText(track.pan)}"
}

/**
 * Edits one audio pattern (extra pattern_id): its tracks with their mix and output, and the clips
 * loaded from audio files onto them. Playback loops the pattern through AppAudioEngine.
 */
class AudioPatternEditorActivity : AppCompatActivity() {

    private lateinit var pattern: PatternData
    lateinit var audioPatternView: AudioPatternView
    private lateinit var audioSelectionToolbarScroll: View
    private lateinit var btnAudioPaste: Button
    private lateinit var tvAudioClipInfo: TextView
    private lateinit var tvAudioPatternStatus: TextView

    /**
     * Copies of the clips last cut or copied; a paste gives them new ids.
     */
    private val clipboard = mutableListOf<AudioClipData>()
    private var isPlaying = false
    private var keepPlayingForMixer = false

    private val audioPickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) loadAudioFile(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.applySavedTheme(this)
        super.onCreate(savedInstanceState)
        ImmersiveMode.install(this)
        setContentView(R.layout.activity_audio_pattern_editor)
        UiText.apply(findViewById(android.R.id.content))
        // Must run before the AppRepository lookups below.
        AppRuntimeBootstrap.ensureReady(applicationContext)

        val loaded = intent.getStringExtra("pattern_id")?.let { AppRepository.getPatternById(it) }
        if (loaded == null || !loaded.isAudioPattern) {
            finish()
            return
        }
        pattern = AppRepository.ensureAudioTracks(loaded)

        audioPatternView = findViewById(R.id.audioPatternView)
        audioSelectionToolbarScroll = findViewById(R.id.audioSelectionToolbarScroll)
        btnAudioPaste = findViewById(R.id.btnAudioPaste)
        tvAudioClipInfo = findViewById(R.id.tvAudioClipInfo)
        tvAudioPatternStatus = findViewById(R.id.tvAudioPatternStatus)
        findViewById<TextView>(R.id.tvAudioPatternTitle).text = pattern.name

        findViewById<Button>(R.id.btnAudioBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnAudioPlay).setOnClickListener { startPlayback() }
        findViewById<Button>(R.id.btnAudioStop).setOnClickListener { stopPlayback() }
        findViewById<Button>(R.id.btnAudioMixer).setOnClickListener { openMixer() }
        findViewById<Button>(R.id.btnAudioLoad).setOnClickListener { audioPickerLauncher.launch(arrayOf("audio/*")) }
        findViewById<Button>(R.id.btnAudioAddTrack).setOnClickListener {
            val track = AppRepository.addAudioTrack(pattern)
            onTracksChanged(UiText.format(this, "status_added_track", track.name))
        }
        findViewById<Button>(R.id.btnAudioCut).setOnClickListener { cutClips() }
        findViewById<Button>(R.id.btnAudioCopy).setOnClickListener { copyClips() }
        btnAudioPaste.setOnClickListener { pasteClips() }
        findViewById<Button>(R.id.btnAudioDelete).setOnClickListener { deleteClips() }
        findViewById<Button>(R.id.btnAudioEdit).setOnClickListener { showClipEditDialog() }
        findViewById<Button>(R.id.btnAudioQuantize).setOnClickListener { quantizeClips() }

        audioPatternView.pattern = pattern
        audioPatternView.onTrackHeaderTap = ::showTrackMenu
        audioPatternView.onSelectionChanged = ::refreshSelectionUi
        refreshSelectionUi()
    }

    override fun onResume() {
        super.onResume()
        keepPlayingForMixer = false
        ImmersiveMode.apply(this)
        audioPatternView.refresh()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            ImmersiveMode.apply(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the pause caused by opening the mixer leaves playback running.
        val keepPlaying = keepPlayingForMixer
        keepPlayingForMixer = false
        if (isPlaying && !keepPlaying) stopPlayback()
    }

    private fun startPlayback() {
        AppRuntimeBootstrap.ensureReady(applicationContext)
        AppAudioEngine.startScheduledPattern(
            pattern, 0f, AppRepository.getAudioPatternPlaybackEndSteps(pattern), computeStepDurationNs(AppRepository.getBpm())
        )
        isPlaying = true
        tvAudioPatternStatus.text = UiText.get(this, "status_playback_started", "Playback started")
    }

    private fun stopPlayback() {
        AppAudioEngine.stopScheduledPattern()
        isPlaying = false
        tvAudioPatternStatus.text = UiText.get(this, "status_playback_stopped", "Playback stopped")
    }

    private fun openMixer() {
        // Playback keeps going while the mixer is open.
        keepPlayingForMixer = true
        startActivity(Intent(this, MixerActivity::class.java))
    }

    // Nanoseconds per step, with 256 steps per beat.
    private fun computeStepDurationNs(bpm: Int): Long {
        val safeBpm = bpm.coerceIn(20, 400)
        return (60_000_000_000.0 / safeBpm / Timing.STEPS_PER_BEAT).roundToLong().coerceAtLeast(1L)
    }

    /**
     * Decodes the picked file and appends it as a clip to the selected track; its length in steps
     * follows from its duration at the project tempo.
     */
    private fun loadAudioFile(uri: Uri) {
        // Keeps read access after a restart where the provider grants it.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        val sample = AudioSampleCache.getDecodedSample(uri.toString())
        if (sample == null) {
            tvAudioPatternStatus.text = UiText.get(this, "status_audio_load_failed", "Could not read this audio file")
            return
        }
        val fileName = queryDisplayName(uri) ?: uri.lastPathSegment ?: "Audio"
        val clip = AudioClipData(
            name = fileName.substringBeforeLast('.'),
            uriString = uri.toString(),
            startStep = 0,
            sourceDurationMs = sample.frameCount * 1000L / sample.sampleRate,
            sourceDisplayName = fileName,
            sourceSampleRate = sample.sampleRate,
            sourceChannelCount = sample.channelCount
        )
        val track = AppRepository.getSelectedAudioTrack(pattern)
        AppRepository.appendAudioClips(pattern, listOf(clip), track?.id)
        AppRepository.refreshAudioPatternClipLengths(pattern)
        onTracksChanged(UiText.format(this, "status_audio_loaded", clip.name, track?.name))
    }

    private fun queryDisplayName(uri: Uri): String? {
        return runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull()
    }

    private fun onTracksChanged(status: String) {
        // Clips of a deleted track leave the selection.
        val clipIds = pattern.audioTracks.flatMap { it.clips }.map { it.id }.toSet()
        audioPatternView.selectedClipIds.retainAll(clipIds)
        AppAudioEngine.refreshLiveMixerRoutingForOutput(-1)
        audioPatternView.refresh()
        refreshSelectionUi()
        tvAudioPatternStatus.text = status
    }

    private fun refreshSelectionUi() {
        val selected = audioPatternView.selectedClips()
        audioSelectionToolbarScroll.visibility = if (selected.isEmpty()) View.GONE else View.VISIBLE
        btnAudioPaste.visibility = if (clipboard.isEmpty()) View.GONE else View.VISIBLE
        val clip = selected.singleOrNull()
        tvAudioClipInfo.text = if (clip != null) {
            UiText.format(
                this, "audio_clip_info", clip.name, clip.startStep, clip.lengthSteps, clip.pitchSemitones, clip.speedPercent,
                if (clip.stretchEnabled) UiText.get(this, "stretch", "Stretch") else ""
            )
        } else {
            UiText.format(this, "status_selected_clips", selected.size)
        }
    }

    private fun showTrackMenu(track: AudioTrackData) {
        val items = arrayOf(
            UiText.get(this, "rename", "Rename"),
            UiText.get(this, "copy", "Copy"),
            UiText.get(this, "delete", "Delete"),
            UiText.get(this, "audio_track_mix", "Volume, Pan and Output"),
            if (track.muted) UiText.get(this, "unmute", "Unmute") else UiText.get(this, "mute", "Mute"),
            if (track.solo) UiText.get(this, "unsolo", "Unsolo") else UiText.get(this, "solo", "Solo")
        )
        AlertDialog.Builder(this)
            .setTitle(track.name)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showRenameTrackDialog(track)
                    1 -> AppRepository.copyAudioTrack(pattern, track.id)?.let {
                        onTracksChanged(UiText.format(this, "status_track_copied", it.name))
                    }
                    2 -> confirmDeleteTrack(track)
                    3 -> showTrackMixDialog(track)
                    4 -> {
                        track.muted = !track.muted
                        onTracksChanged(track.name)
                    }
                    5 -> {
                        track.solo = !track.solo
                        onTracksChanged(track.name)
                    }
                }
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun showRenameTrackDialog(track: AudioTrackData) {
        val input = EditText(this).apply { setText(track.name) }
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "dialog_rename_track", "Rename Track"))
            .setView(input)
            .setPositiveButton(UiText.get(this, "ok", "OK")) { _, _ ->
                AppRepository.renameAudioTrack(pattern, track.id, input.text.toString())
                onTracksChanged(UiText.format(this, "status_track_renamed", track.name))
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun confirmDeleteTrack(track: AudioTrackData) {
        if (pattern.audioTracks.size <= 1) {
            tvAudioPatternStatus.text = UiText.get(this, "dialog_keep_one_track", "At least one track must remain")
            return
        }
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "dialog_delete_track", "Delete Track"))
            .setMessage(UiText.format(this, "dialog_delete_track_message", track.name))
            .setPositiveButton(UiText.get(this, "delete", "Delete")) { _, _ ->
                if (AppRepository.deleteAudioTrack(pattern, track.id)) {
                    onTracksChanged(UiText.format(this, "status_track_deleted_name", track.name))
                }
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun showTrackMixDialog(track: AudioTrackData) {
        val view = layoutInflater.inflate(R.layout.dialog_audio_track_mix, null)
        UiText.apply(view)
        val tvTrackVolumeValue = view.findViewById<TextView>(R.id.tvTrackVolumeValue)
        val tvTrackPanValue = view.findViewById<TextView>(R.id.tvTrackPanValue)
        val tvOutputSlotLabel = view.findViewById<TextView>(R.id.tvOutputSlotLabel)
        view.findViewById<SeekBar>(R.id.seekTrackVolume).apply {
            max = 127
            progress = track.volume
            setOnSeekBarChangeListener(TrackMixerVolumeListener(track, this@AudioPatternEditorActivity, tvTrackVolumeValue))
        }
        view.findViewById<SeekBar>(R.id.seekTrackPan).apply {
            max = 127
            progress = track.pan
            setOnSeekBarChangeListener(TrackMixerPanListener(track, this@AudioPatternEditorActivity, tvTrackPanValue))
        }
        updateVolumeLabel(tvTrackVolumeValue, this, track)
        updatePanLabel(tvTrackPanValue, this, track)
        fun showOutput() {
            tvOutputSlotLabel.text = "${UiText.get(this, "output", "Output")}: ${AppRepository.describeMixerOutput(track.outputMixerSlotIndex)}"
        }
        showOutput()
        tvOutputSlotLabel.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(UiText.get(this, "output", "Output"))
                .setItems(AppRepository.getMixerOutputChoices().toTypedArray()) { _, which ->
                    // Choice 0 is Master, choice i is insert i - 1.
                    AppRepository.setAudioTrackOutput(pattern, track.id, which - 1)
                    showOutput()
                    onTracksChanged(tvOutputSlotLabel.text.toString())
                }
                .show()
        }
        AlertDialog.Builder(this)
            .setTitle(track.name)
            .setView(view)
            .setPositiveButton(UiText.get(this, "ok", "OK"), null)
            .show()
    }

    private fun showClipEditDialog() {
        val clip = audioPatternView.selectedClips().firstOrNull() ?: return
        val view = layoutInflater.inflate(R.layout.dialog_audio_clip_edit, null)
        UiText.apply(view)
        val etAudioName = view.findViewById<EditText>(R.id.etAudioName).apply { setText(clip.name) }
        val etAudioPitch = view.findViewById<EditText>(R.id.etAudioPitch).apply { setText(clip.pitchSemitones.toString()) }
        val etAudioSpeed = view.findViewById<EditText>(R.id.etAudioSpeed).apply { setText(clip.speedPercent.toString()) }
        val etAudioSourceBpm = view.findViewById<EditText>(R.id.etAudioSourceBpm).apply {
            setText(clip.sourceBpm?.let { String.format(Locale.US, "%.1f", it) }.orEmpty())
        }
        val switchAudioStretch = view.findViewById<CompoundButton>(R.id.switchAudioStretch).apply { isChecked = clip.stretchEnabled }
        AlertDialog.Builder(this)
            .setTitle(clip.name)
            .setView(view)
            .setPositiveButton(UiText.get(this, "ok", "OK")) { _, _ ->
                AppRepository.renameAudioClip(pattern, clip.id, etAudioName.text.toString())
                // A field that does not read as a number keeps the clip's value.
                clip.pitchSemitones = etAudioPitch.text.toString().trim().toIntOrNull()?.coerceIn(-24, 24) ?: clip.pitchSemitones
                clip.speedPercent = etAudioSpeed.text.toString().trim().toIntOrNull()?.coerceIn(10, 400) ?: clip.speedPercent
                clip.sourceBpm = etAudioSourceBpm.text.toString().trim().toFloatOrNull()?.coerceIn(20f, 400f)
                // The length first follows the playing time at the project tempo. A stretched clip
                // keeps its length in steps from then on; with a source tempo, its beats are fitted
                // to the project's.
                clip.stretchEnabled = false
                AppRepository.refreshAudioPatternClipLengths(pattern)
                if (switchAudioStretch.isChecked) {
                    clip.stretchEnabled = true
                    clip.sourceBpm?.let { sourceBpm ->
                        clip.lengthSteps = (clip.lengthSteps * sourceBpm / AppRepository.getBpm()).roundToInt().coerceAtLeast(64)
                    }
                }
                onTracksChanged(clip.name)
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    /**
     * Moves the selected clips, or all clips when none is selected, to the nearest step of the
     * pattern's snap.
     */
    private fun quantizeClips() {
        val snap = SnapResolution.fromName(pattern.patternSnapMode).patternStepSize
        val clips = audioPatternView.selectedClips().ifEmpty { pattern.audioTracks.flatMap { it.clips } }
        clips.forEach { it.startStep = (it.startStep.toFloat() / snap).roundToInt() * snap }
        onTracksChanged(UiText.format(this, "status_clips_quantized", clips.size))
    }

    private fun copyClips(): Boolean {
        val selected = audioPatternView.selectedClips()
        if (selected.isEmpty()) {
            tvAudioPatternStatus.text = UiText.get(this, "status_no_clips_selected", "No clips selected")
            return false
        }
        clipboard.clear()
        clipboard += selected.map { it.copy() }
        onTracksChanged(UiText.format(this, "status_clips_copied", selected.size))
        return true
    }

    private fun cutClips() {
        if (!copyClips()) return
        removeSelectedClips()
        onTracksChanged(UiText.format(this, "status_clips_cut", clipboard.size))
    }

    private fun deleteClips() {
        val count = removeSelectedClips()
        onTracksChanged(UiText.format(this, "status_clips_deleted", count))
    }

    private fun removeSelectedClips(): Int {
        val ids = audioPatternView.selectedClipIds.toSet()
        pattern.audioTracks.forEach { track -> track.clips.removeAll { it.id in ids } }
        audioPatternView.selectedClipIds.clear()
        return ids.size
    }

    /**
     * Pastes end to end from the cursor on the selected track.
     */
    private fun pasteClips() {
        val pasted = AppRepository.insertAudioClipsAt(
            pattern,
            clipboard.map { it.copy(id = UUID.randomUUID().toString()) },
            audioPatternView.cursorStep,
            pattern.selectedAudioTrackId
        )
        onTracksChanged(UiText.format(this, "status_clips_pasted", pasted.size))
    }
}
