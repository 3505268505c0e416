package com.beldavex.smeseq

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.locks.LockSupport
import kotlin.math.roundToLong

// This file is part 8 of 11 of PatternEditorActivity. It holds the note triggering,
// the transport timing helpers, and the BPM and soundfont/preset picker dialogs.
// Members used here but declared in other parts:
//   private fun restartTransportFrom(step: Float, announce: Boolean)
//   private fun resolvePresetsForSource(source: SoundfontChoice): PresetLoadResult
//   private fun updateBpmText()
//   private fun isLayerSelected(): Boolean
//   private fun currentPlaybackSpecs(): List<AppRepository.PlaybackChannelSpec>
//   private fun openLayerEditor()
//   private fun updatePatternSnapButton()
//   private class PresetLoadResult
//   private class SoundfontChoice
class PatternEditorActivity : AppCompatActivity() {

    lateinit var pattern: PatternData

    private var isPlaying: Boolean = false
    private var playheadStep: Float = 0f
    @Volatile
    private var transportGeneration: Int = 0
    private lateinit var tvEditorStatus: TextView

    /**
     * Each playback channel gets its own token suffix, so one note can sound on several channels
     * at once.
     */
    private fun triggerNoteOn(note: MidiNoteData, token: String = playbackToken(note.id)) {
        val specs = currentPlaybackSpecs()
        // With no channels nothing sounds. The status text is only updated when a layer is
        // selected.
        if (specs.isEmpty()) {
            if (isLayerSelected()) {
                tvEditorStatus.text = UiText.get(this, "no_available_instrument_channels", "No available instrument channels to add")
            }
            return
        }
        specs.forEach { spec ->
            AppAudioEngine.noteOn(
                channelToken = "$token:${spec.channelId}",
                note = note.pitch,
                velocity = note.velocity,
                program = spec.selectedProgram,
                pan = spec.patchSettings.pan,
                level = spec.patchSettings.level,
                soundfontPath = spec.resolvedSoundfontPath,
                bank = spec.selectedBank,
                patchSettings = spec.patchSettings
            )
        }
    }

    private fun playbackToken(noteId: String): String {
        // Uses "main" when no channel is selected, so tokens stay distinct per pattern, channel
        // and note.
        return "pattern:${pattern.id}:${pattern.selectedChannelId ?: "main"}:$noteId"
    }

    // Nanoseconds per transport tick, with 256 ticks per beat.
    private fun computeStepDurationNs(bpm: Int): Long {
        val safeBpm = bpm.coerceIn(20, 400)
        return (60_000_000_000.0 / safeBpm / 256.0).roundToLong().coerceAtLeast(1L)
    }

    /**
     * Older transport loops stop as soon as transportGeneration moves past the generation they
     * captured. The field is volatile so a write from the UI thread reaches the transport thread.
     */
    private fun shouldKeepTransportRunning(generation: Int): Boolean {
        return isPlaying && transportGeneration == generation && !Thread.currentThread().isInterrupted
    }

    // Sleeps coarsely while far from the target, then parks for the remainder.
    private fun waitUntil(targetTimeNs: Long, generation: Int): Boolean {
        while (shouldKeepTransportRunning(generation)) {
            val remainingNs = targetTimeNs - System.nanoTime()
            if (remainingNs <= 0L) {
                return true
            }
            try {
                // Sleep one millisecond short of the target, then finish with parkNanos on a later
                // pass. For example, 5,300,000 ns remaining sleeps 4 ms.
                if (remainingNs > 2_000_000L) {
                    Thread.sleep(remainingNs / 1_000_000L - 1L)
                } else {
                    LockSupport.parkNanos(remainingNs)
                }
            } catch (_: InterruptedException) {
                // Restore the interrupt flag so shouldKeepTransportRunning and the caller still
                // see it.
                Thread.currentThread().interrupt()
                return false
            }
        }
        return false
    }

    private fun showBpmInputDialog() {
        val context = this
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(AppRepository.bpm.toString())
        }

        AlertDialog.Builder(context)
            .setTitle(UiText.get(context, "set_bpm", "Set BPM"))
            .setView(input)
            .setPositiveButton(UiText.get(context, "ok", "OK")) { _, _ ->
                val newBpm = input.text.toString().trim().toIntOrNull()
                if (newBpm == null) {
                    Toast.makeText(this, "Invalid BPM", Toast.LENGTH_SHORT).show()
                } else {
                    // Same range as computeStepDurationNs, so the stored value matches what the
                    // transport uses.
                    val clampedBpm = newBpm.coerceIn(20, 400)
                    AppRepository.bpm = clampedBpm
                    updateBpmText()
                    updatePatternSnapButton()
                    if (isPlaying) {
                        // Restart from the current playhead so the new tick length takes effect
                        // without jumping position.
                        restartTransportFrom(playheadStep, false)
                    }
                    tvEditorStatus.text = "BPM set to $clampedBpm"
                }
            }
            .setNegativeButton(UiText.get(context, "cancel", "Cancel"), null)
            .show()
    }

    private fun showSoundfontPickerDialog() {
        // When a layer is selected, its own editor is used instead of this picker.
        if (isLayerSelected()) {
            openLayerEditor()
            return
        }
        val choices = buildList {
            // Index 0 is always the bundled default, with a null id.
            add(
                SoundfontChoice(
                    id = null,
                    displayName = AppRepository.bundledDefaultSoundfontName
                )
            )
            addAll(
                AppRepository.soundfontsCopy.map { sf ->
                    SoundfontChoice(
                        id = sf.id,
                        displayName = sf.displayName,
                        uriString = sf.uriString,
                        localPath = sf.localPath
                    )
                }
            )
        }
        val context = this
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_soundfont_picker, null)
        val tvPickerStatus = dialogView.findViewById<TextView>(R.id.tvPickerStatus)
        val listSoundfonts = dialogView.findViewById<ListView>(R.id.listSoundfonts)
        val listBanks = dialogView.findViewById<ListView>(R.id.listBanks)
        val listPresets = dialogView.findViewById<ListView>(R.id.listPresets)
        val soundFontAdapter = ArrayAdapter<String>(context, R.layout.dialog_soundfont_picker_item, mutableListOf())
        val bankAdapter = ArrayAdapter<String>(context, R.layout.dialog_soundfont_picker_item, mutableListOf())
        val presetAdapter = ArrayAdapter<String>(context, R.layout.dialog_soundfont_picker_item, mutableListOf())

        listSoundfonts.adapter = soundFontAdapter
        listBanks.adapter = bankAdapter
        listPresets.adapter = presetAdapter
        listSoundfonts.choiceMode = ListView.CHOICE_MODE_SINGLE
        listBanks.choiceMode = ListView.CHOICE_MODE_SINGLE
        listPresets.choiceMode = ListView.CHOICE_MODE_SINGLE

        soundFontAdapter.clear()
        soundFontAdapter.addAll(choices.map { it.displayName })
        soundFontAdapter.notifyDataSetChanged()

        var initialChoiceIndex = choices.indexOfFirst { it.id == pattern.selectedSoundfontId }
        // Fall back to the bundled default when the pattern's soundfont id matches no entry.
        if (initialChoiceIndex < 0) {
            initialChoiceIndex = 0
        }

        var selectedSoundfont = choices[initialChoiceIndex]
        var allPresets: List<InstrumentCatalog.Preset> = emptyList()
        var bankList: List<Int> = emptyList()
        var bankPresets: List<InstrumentCatalog.Preset> = emptyList()
        var selectedBank: Int = pattern.selectedBank
        var selectedPreset: InstrumentCatalog.Preset? = null
        var loadRequestId = 0
        var pickerDialog: AlertDialog? = null

        fun refreshPresetAdapter(targetProgram: Int?) {
            bankPresets = InstrumentCatalog.getPresetsForBank(selectedBank, allPresets)
            presetAdapter.clear()
            presetAdapter.addAll(bankPresets.map { InstrumentCatalog.formatPresetLabel(it) })
            presetAdapter.notifyDataSetChanged()
            // Returns -1 only when the bank has no presets. A target program missing from the bank
            // falls back to the first preset.
            val selectedIndex = when {
                bankPresets.isEmpty() -> -1
                targetProgram == null -> 0
                else -> bankPresets.indexOfFirst { it.program == targetProgram }.takeIf { it >= 0 } ?: 0
            }
            if (selectedIndex >= 0) {
                listPresets.setItemChecked(selectedIndex, true)
                selectedPreset = bankPresets[selectedIndex]
            } else {
                listPresets.clearChoices()
                selectedPreset = null
            }
        }

        fun renderLoadedPresets(
            result: PresetLoadResult,
            targetBank: Int?,
            targetProgram: Int?
        ) {
            // An empty load result falls back to the default preset catalog.
            allPresets = if (result.presets.isNotEmpty()) {
                result.presets
            } else {
                InstrumentCatalog.getDefaultPresets()
            }
            val availableBanks = InstrumentCatalog.availableBanks(allPresets)
            // An empty bank list becomes [0], so bankList.first() below cannot throw.
            bankList = availableBanks.ifEmpty { listOf(0) }
            // Bank priority: the requested bank, then the pattern's bank if this is the pattern's
            // soundfont, then the first available bank.
            selectedBank = when {
                targetBank != null && bankList.contains(targetBank) -> targetBank
                selectedSoundfont.id == pattern.selectedSoundfontId && bankList.contains(pattern.selectedBank) -> pattern.selectedBank
                else -> bankList.first()
            }

            bankAdapter.clear()
            // Bank 128 is the drum bank.
            bankAdapter.addAll(bankList.map { bank -> if (bank == 128) "128 (Drums)" else bank.toString() })
            bankAdapter.notifyDataSetChanged()
            val bankIndex = bankList.indexOf(selectedBank)
            listBanks.setItemChecked(if (bankIndex >= 0) bankIndex else 0, true)
            refreshPresetAdapter(targetProgram)
            tvPickerStatus.text = result.statusMessage
        }

        fun loadPresetsForSource(choice: SoundfontChoice, targetBank: Int?, targetProgram: Int?) {
            // Clear all old state before loading, so OK cannot apply a preset from the previously
            // chosen soundfont.
            selectedSoundfont = choice
            allPresets = emptyList()
            bankList = emptyList()
            bankPresets = emptyList()
            selectedPreset = null
            bankAdapter.clear()
            presetAdapter.clear()
            bankAdapter.notifyDataSetChanged()
            presetAdapter.notifyDataSetChanged()
            listBanks.clearChoices()
            listPresets.clearChoices()
            tvPickerStatus.text = UiText.get(this, "loading_preset_list", "Loading preset list...")

            // Only the latest request may render, and only while the dialog is still showing.
            loadRequestId += 1
            val requestId = loadRequestId
            Thread {
                val result = resolvePresetsForSource(choice)
                runOnUiThread {
                    // loadRequestId is only read and written on the UI thread. A newer click or a
                    // closed dialog discards this result.
                    if (pickerDialog?.isShowing != true || requestId != loadRequestId) {
                        return@runOnUiThread
                    }
                    renderLoadedPresets(result, targetBank, targetProgram)
                }
            }.start()
        }

        listSoundfonts.setOnItemClickListener { _, _, position, _ ->
            val choice = choices.getOrNull(position) ?: return@setOnItemClickListener
            loadPresetsForSource(choice, null, null)
        }

        listBanks.setOnItemClickListener { _, _, position, _ ->
            selectedBank = bankList.getOrNull(position) ?: return@setOnItemClickListener
            refreshPresetAdapter(null)
        }

        listPresets.setOnItemClickListener { _, _, position, _ ->
            selectedPreset = bankPresets.getOrNull(position)
        }

        val isDarkUi = ThemeManager.resolveEffectiveThemeMode(context) == ThemeManager.ThemeMode.DARK
        val dialogBuilder = AlertDialog.Builder(
            context,
            if (isDarkUi) {
                androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert
            } else {
                androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert
            }
        )

        pickerDialog = dialogBuilder
            .setTitle(
                "${UiText.get(context, "soundfont", "SoundFont")} / ${UiText.get(context, "bank", "Bank")} / ${UiText.get(context, "preset", "Preset")}"
            )
            .setView(dialogView)
            .setPositiveButton(UiText.get(context, "ok", "OK"), null)
            .setNegativeButton(UiText.get(context, "cancel", "Cancel"), null)
            .create()

        // Loading starts here because results are discarded unless the dialog is showing.
        pickerDialog?.setOnShowListener {
            val dialog = pickerDialog ?: return@setOnShowListener
            val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val popupText = if (isDarkUi) {
                0xFFE8EDF2.toInt()
            } else {
                0xFF18212A.toInt()
            }
            val popupMeta = if (isDarkUi) {
                0xFF91A1B0.toInt()
            } else {
                0xFF5E6B7A.toInt()
            }
            val popupDivider = if (isDarkUi) {
                0xFF37434E.toInt()
            } else {
                0xFFD6DFE8.toInt()
            }
            dialog.findViewById<TextView>(android.R.id.title)?.setTextColor(popupText)
            dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(popupText)
            listOf(
                okButton,
                cancelButton
            ).forEach { button ->
                button?.let {
                    it.background = null
                    it.isAllCaps = false
                    it.setTextColor(if (isDarkUi) 0xFF9BD4FF.toInt() else 0xFF2B6CB0.toInt())
                    it.setPadding(22, 16, 22, 16)
                }
            }
            tvPickerStatus.setTextColor(popupMeta)
            val selectedRowColor = if (isDarkUi) 0xFF2A3440.toInt() else 0xFFDCE7F3.toInt()
            // Replaces the earlier soundfont adapter with one that paints the checked row and
            // applies the theme colours.
            val textListAdapter = object : ArrayAdapter<String>(this, R.layout.dialog_soundfont_picker_item, mutableListOf<String>()) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent)
                    // minimumHeight and the padding values are raw pixels.
                    view.minimumHeight = 76
                    (view as? TextView)?.apply {
                        setTextColor(popupText)
                        setPadding(14, 10, 14, 10)
                    }
                    val listView = parent as? ListView
                    val isChecked = listView?.isItemChecked(position) == true
                    view.setBackgroundColor(if (isChecked) selectedRowColor else android.graphics.Color.TRANSPARENT)
                    view.alpha = 1f
                    return view
                }
            }
            textListAdapter.addAll(choices.map { it.displayName })
            textListAdapter.notifyDataSetChanged()
            listSoundfonts.adapter = textListAdapter
            // The soundfont adapter has just been replaced, so the initial selection is checked
            // again here.
            listSoundfonts.setItemChecked(initialChoiceIndex, true)
            textListAdapter.notifyDataSetChanged()
            listSoundfonts.divider = android.graphics.drawable.ColorDrawable(popupDivider)
            listBanks.divider = android.graphics.drawable.ColorDrawable(popupDivider)
            listPresets.divider = android.graphics.drawable.ColorDrawable(popupDivider)
            listSoundfonts.dividerHeight = 1
            listBanks.dividerHeight = 1
            listPresets.dividerHeight = 1
            loadPresetsForSource(
                choice = selectedSoundfont,
                targetBank = pattern.selectedBank,
                targetProgram = pattern.selectedProgram
            )

            // This listener is set after the dialog is shown, so it replaces the builder's default
            // handler. Dismissal is therefore done explicitly below.
            okButton?.setOnClickListener {
                // Prefer the entry from choices with the same id, falling back to the selected
                // entry itself.
                val matchingChoice = choices.firstOrNull { it.id == selectedSoundfont.id } ?: selectedSoundfont

                onSoundfontPicked(matchingChoice)
                // With no preset selected, only the soundfont is applied.
                selectedPreset?.let { preset ->
                    onPresetPicked(preset.program, selectedBank)
                }

                dialog.dismiss()
            }
        }

        pickerDialog?.show()
    }
}
