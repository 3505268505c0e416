package com.beldavex.smeseq

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class PatternEditorActivity : AppCompatActivity() {

    private lateinit var btnPatternSnap: Button
    internal lateinit var pattern: PatternData
    private lateinit var pianoRollTimelineHeader: PianoRollTimelineHeaderView
    private lateinit var pianoRollView: PianoRollView
    private lateinit var tvInstrumentSummary: TextView

    private fun showRenameChannelDialog(channelId: String) {
        // An unknown id opens no dialog.
        val channel = pattern.channels.firstOrNull { it.id == channelId } ?: return
        val input = EditText(this).apply {
            setText(channel.name)
        }

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "channel_rename", "Rename Channel"))
            .setView(input)
            .setPositiveButton(UiText.get(this, "ok", "OK")) { _, _ ->
                val newName = input.text.toString().trim().ifEmpty { channel.name }
                // Blank or whitespace-only input keeps the existing name.
                AppRepository.renameChannel(pattern, channelId, newName)
                refreshPatternEditorAfterChannelChange(UiText.get(this, "status_channel_renamed", "Channel renamed"))
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun confirmDeleteChannel(channelId: String) {
        val channel = pattern.channels.firstOrNull { it.id == channelId } ?: return
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "channel_delete", "Delete Channel"))
            .setMessage(UiText.format(this, "delete_channel_message", channel.name))
            .setPositiveButton(UiText.get(this, "delete", "Delete")) { _, _ ->
                val removed = AppRepository.deleteChannel(pattern, channelId)
                // A false result means nothing was removed, and the user is told at least one
                // channel must remain.
                if (removed) {
                    // The name was captured before deletion, so the message can still show it.
                    refreshPatternEditorAfterChannelChange(UiText.format(this, "channel_deleted", channel.name))
                } else {
                    Toast.makeText(
                        this,
                        UiText.get(this, "at_least_one_channel", "At least one channel must remain"),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun updateInstrumentSummary() {
        val ps = pattern.patchSettings
        val channel = currentSelectedChannel()
        // With no selected channel, only a placeholder is shown.
        if (channel == null) {
            tvInstrumentSummary.text = UiText.get(this, "no_channels", "No channels")
            return
        }

        if (channel.isLayer) {
            // Members whose channel no longer exists are skipped; if none remain, a placeholder is
            // shown.
            val memberSummary = channel.layerMembers.mapNotNull { member ->
                val memberChannel = pattern.channels.firstOrNull { it.id == member.channelId } ?: return@mapNotNull null
                UiText.format(this, "layer_member_inline_mix", memberChannel.name, member.mixLevel)
            }.ifEmpty { listOf(UiText.get(this, "no_channels", "No channels")) }
            tvInstrumentSummary.text = UiText.format(
                this,
                "channel_summary_layer",
                channel.name,
                memberSummary.joinToString(", "),
                ps.level,
                ps.pan,
            )
            return
        }

        val label = InstrumentCatalog.formatPresetLabel(
            InstrumentCatalog.Preset(
                pattern.selectedBank,
                pattern.selectedProgram,
                pattern.selectedPresetName
            )
        )
        tvInstrumentSummary.text = UiText.format(
            this,
            "channel_summary_instrument",
            channel.name,
            pattern.selectedSoundfontName,
            pattern.selectedBank,
            label,
            ps.level,
            ps.pan,
        )
    }

    private fun updatePatternSnapButton() {
        // The same resolution goes to the roll and its header so their grids line up.
        val resolution = SnapResolution.fromName(pattern.patternSnapMode)
        btnPatternSnap.text = "${UiText.get(this, "snap_label", "Snap")}: ${resolution.label}"
        pianoRollView.setSnapMode(resolution)
        pianoRollTimelineHeader.setSnapMode(resolution)
    }

    private fun showPatternSnapDialog() {
        val options = SnapResolution.patternOptions()
        val labels = options.map { it.label }.toTypedArray()
        // A stored mode not among the options gives -1, so the first option is preselected
        // instead.
        val checked = options.indexOfFirst { it.storageName == pattern.patternSnapMode }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "snap_label", "Snap"))
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                pattern.patternSnapMode = options[which].storageName
                // The new mode is stored first so the button and both views read it; geometry is
                // resynced before the redraw.
                updatePatternSnapButton()
                syncFixedPianoRollChromeGeometry()
                pianoRollView.invalidate()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Wraps a step position into the range [0, loopSteps).
    private fun normalizeStep(step: Float, loopSteps: Int): Float {
        // Kotlin's % keeps the sign of the dividend, so negative steps need shifting back up; a
        // non-positive loop length returns 0 instead of dividing by zero.
        if (loopSteps <= 0) return 0f
        val wrapped = step % loopSteps.toFloat()
        // For example, step -1.5 with 16 loop steps gives -1.5, then 14.5.
        return if (wrapped < 0f) wrapped + loopSteps else wrapped
    }

    private data class PlaybackEvent(
        val step: Int,
        val noteId: String,
        val pitch: Int,
        val velocity: Int,
        val isNoteOn: Boolean
    )

    private data class PresetLoadResult(
        val presets: List<InstrumentCatalog.Preset>,
        val statusMessage: String
    )

    private data class SoundfontChoice(
        val id: String?,
        val displayName: String,
        val uriString: String? = null,
        val localPath: String? = null,
    )
}
