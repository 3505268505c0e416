package com.beldavex.smeseq

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlin.jvm.internal.Ref

class PatternEditorActivity : AppCompatActivity() {
    lateinit var pattern: PatternData

    private lateinit var tvBpm: TextView
    private lateinit var tvLength: TextView
    private lateinit var tvEditorStatus: TextView
    private lateinit var btnPlayPause: Button

    private lateinit var channelDrawerOverlay: FrameLayout

    private var isPlaying = false

    private var currentLength = 64

    private fun soundfontChoiceSelected(
        selectableSoundfonts: List<SoundfontChoice>,
        currentSoundfont: Ref.ObjectRef<SoundfontChoice>,
        sourcePresets: Ref.ObjectRef<List<InstrumentCatalog.Preset>>,
        bankOptions: Ref.ObjectRef<List<Int>>,
        presetOptions: Ref.ObjectRef<List<InstrumentCatalog.Preset>>,
        selectedPreset: Ref.ObjectRef<InstrumentCatalog.Preset?>,
        bankAdapter: ArrayAdapter<String>,
        presetAdapter: ArrayAdapter<String>,
        bankListView: ListView,
        presetListView: ListView,
        tvDialogStatus: TextView,
        presetPage: Ref.IntRef,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        currentBank: Ref.IntRef,
        _parent: AdapterView<*>?,
        _view: View?,
        position: Int,
        _id: Long
    ) {
        loadPresetsForSource(currentSoundfont, sourcePresets, bankOptions, presetOptions, selectedPreset, bankAdapter, presetAdapter, bankListView, presetListView, tvDialogStatus, presetPage, dialogRef, currentBank, selectableSoundfonts[position], null, null)
    }

    private fun soundfontBankSelected(
        bankOptions: Ref.ObjectRef<List<Int>>,
        currentBank: Ref.IntRef,
        selectedPreset: Ref.ObjectRef<InstrumentCatalog.Preset?>,
        tvDialogStatus: TextView,
        currentSoundfont: Ref.ObjectRef<SoundfontChoice>,
        sourcePresets: Ref.ObjectRef<List<InstrumentCatalog.Preset>>,
        presetOptions: Ref.ObjectRef<List<InstrumentCatalog.Preset>>,
        presetAdapter: ArrayAdapter<String>,
        presetListView: ListView,
        _parent: AdapterView<*>?,
        _view: View?,
        position: Int,
        _id: Long
    ) {
        // A position past the current bank list is ignored, leaving the bank and preset list
        // unchanged.
        val selectedBank = bankOptions.element.getOrNull(position) ?: return
        currentBank.element = selectedBank
        // Passes the selected preset's program, or null when none is selected yet.
        refreshPresetList(sourcePresets, currentBank, presetOptions, presetAdapter, presetListView, selectedPreset, selectedPreset.element?.program)
        tvDialogStatus.text = "${currentSoundfont.element.displayName} / Bank ${currentBank.element}"
    }

    private fun soundfontPresetSelected(
        presetOptions: Ref.ObjectRef<List<InstrumentCatalog.Preset>>,
        selectedPreset: Ref.ObjectRef<InstrumentCatalog.Preset?>,
        tvDialogStatus: TextView,
        currentSoundfont: Ref.ObjectRef<SoundfontChoice>,
        _parent: AdapterView<*>?,
        _view: View?,
        position: Int,
        _id: Long
    ) {
        val preset = presetOptions.element.getOrNull(position) ?: return
        selectedPreset.element = preset
        tvDialogStatus.text = "${currentSoundfont.element.displayName} / Bank ${preset.bank} / ${preset.name}"
    }

    private fun configureSoundfontDialog(
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        soundfontListView: ListView,
        lastSelectedIndex: Int,
        selectableSoundfonts: List<SoundfontChoice>,
        isDarkTheme: Boolean,
        currentSoundfont: Ref.ObjectRef<SoundfontChoice>,
        sourcePresets: Ref.ObjectRef<List<InstrumentCatalog.Preset>>,
        bankOptions: Ref.ObjectRef<List<Int>>,
        presetOptions: Ref.ObjectRef<List<InstrumentCatalog.Preset>>,
        selectedPreset: Ref.ObjectRef<InstrumentCatalog.Preset?>,
        bankAdapter: ArrayAdapter<String>,
        presetAdapter: ArrayAdapter<String>,
        bankListView: ListView,
        presetListView: ListView,
        tvDialogStatus: TextView,
        presetPage: Ref.IntRef,
        currentBank: Ref.IntRef,
        _dialogInterface: DialogInterface?
    ) {
        // getButton returns null until the dialog is shown, hence the safe calls.
        dialogRef.element?.getButton(DialogInterface.BUTTON_POSITIVE)?.apply {
            text = UiText.get(this@PatternEditorActivity, "ok", "OK")
            visibility = View.VISIBLE
            isAllCaps = false
            setTextColor(if (isDarkTheme) Color.WHITE else Color.BLACK)
        }
        dialogRef.element?.getButton(DialogInterface.BUTTON_NEGATIVE)?.apply {
            text = UiText.get(this@PatternEditorActivity, "cancel", "Cancel")
            visibility = View.VISIBLE
            isAllCaps = false
            setTextColor(if (isDarkTheme) Color.WHITE else Color.BLACK)
        }
        // lastSelectedIndex must be a valid index into selectableSoundfonts; the lookup below
        // throws otherwise.
        soundfontListView.setItemChecked(lastSelectedIndex, true)
        val initialChoice = selectableSoundfonts[lastSelectedIndex]
        // The pattern's saved bank and program are passed as the initial selection; a soundfont
        // picked later in the dialog passes nulls instead.
        loadPresetsForSource(currentSoundfont, sourcePresets, bankOptions, presetOptions, selectedPreset, bankAdapter, presetAdapter, bankListView, presetListView, tvDialogStatus, presetPage, dialogRef, currentBank, initialChoice, pattern.selectedBank, pattern.selectedProgram)
        // Setting a click listener on the shown dialog's button replaces AlertDialog's
        // dismiss-on-click, so a missing preset can keep the dialog open and success must dismiss
        // it explicitly.
        dialogRef.element?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            // checkedItemPosition is -1 when nothing is checked; then the index the dialog opened
            // with is used.
            val checkedIndex = soundfontListView.checkedItemPosition.takeIf { it != -1 } ?: lastSelectedIndex
            // An index outside the list keeps the soundfont already loaded into the dialog instead
            // of throwing.
            val choice = if (checkedIndex in selectableSoundfonts.indices) selectableSoundfonts[checkedIndex] else currentSoundfont.element
            // getOrNull(-1) yields null, so an unchecked bank or preset list falls back to the
            // last value the selection handlers stored.
            val bank = bankOptions.element.getOrNull(bankListView.checkedItemPosition) ?: currentBank.element
            val preset = presetOptions.element.getOrNull(presetListView.checkedItemPosition) ?: selectedPreset.element
            // With no checked row and no remembered preset there is nothing to assign, so the
            // pattern is left untouched.
            if (preset == null) {
                Toast.makeText(this, "请选择一个预设", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Update both the stored pattern and the one currently being edited
            val target = AppRepository.getPatternById(pattern.id) ?: pattern
            target.selectedSoundfontId = choice.id
            target.selectedSoundfontName = choice.displayName
            target.selectedBank = bank
            target.selectedPresetName = preset.name
            target.selectedProgram = preset.program
            pattern.selectedSoundfontId = choice.id
            pattern.selectedSoundfontName = choice.displayName
            pattern.selectedBank = bank
            pattern.selectedPresetName = preset.name
            pattern.selectedProgram = preset.program
            // From here on, pattern is the repository instance when one exists, so the summary,
            // status text and preview below read the stored copy rather than a detached one.
            pattern = target
            updateInstrumentSummary()
            tvEditorStatus.text = "Pattern instrument: ${choice.displayName} / Bank $bank / ${InstrumentCatalog.formatPresetLabel(preset)}"
            // Stops any sounding notes before the confirmation preview so the old instrument does
            // not overlap the new one.
            AppAudioEngine.panic()
            // Auditions note 60 at velocity 100 for 320 ms with the newly chosen program, bank and
            // soundfont.
            AppAudioEngine.previewNote(60, 100, preset.program, pattern.patchSettings.pan, pattern.patchSettings.level, 320L, AppRepository.getResolvedSoundfontPath(choice.id), bank, pattern.patchSettings)
            dialogRef.element?.dismiss()
        }
    }

    /**
     * Lookup order for a null id is cached bundled presets, then the bundled file, then the
     * built-in list. For any other id it is the local file, then the cache, then the URI, then the
     * default list. Read errors and empty results both fall through to the next source.
     */
    private fun resolvePresetsForSource(soundfont: SoundfontChoice): PresetLoadResult {
        fun buildResult(presets: List<InstrumentCatalog.Preset>, status: String): PresetLoadResult =
            PresetLoadResult(presets, status)

        if (soundfont.id == null) {
            val bundledPresets = AppRepository.getBundledDefaultPresets()
            if (!bundledPresets.isNullOrEmpty()) {
                return buildResult(
                    bundledPresets,
                    "使用默认 Soundfont：${bundledPresets.size} 个预设，${InstrumentCatalog.availableBanks(bundledPresets).size} 个 bank"
                )
            }

            val bundledPath = AppRepository.getBundledDefaultSoundfontPath()
            if (!bundledPath.isNullOrBlank()) {
                try {
                    val fallbackPresets = SoundfontMetadataReader.readPresets(File(bundledPath))
                    if (fallbackPresets.isNotEmpty()) {
                        // Caches the presets read from the bundled file so the next call returns
                        // them without reading the file again.
                        AppRepository.setBundledDefaultPresets(fallbackPresets)
                        return buildResult(
                            fallbackPresets,
                            "使用默认 Soundfont：${fallbackPresets.size} 个预设，${InstrumentCatalog.availableBanks(fallbackPresets).size} 个 bank"
                        )
                    }
                } catch (_: Exception) {
                }
            }

            return buildResult(
                InstrumentCatalog.getDefaultPresets(),
                "默认 Soundfont 未读到真实预设，已回退到内置列表"
            )
        }

        val repoSf = AppRepository.getSoundfontById(soundfont.id)
        // A path recorded in the repository takes precedence over the one carried by the choice.
        val localPath: String? = repoSf?.localPath ?: soundfont.localPath
        val uriString: String? = soundfont.uriString

        // 优先从本地文件读取
        if (!localPath.isNullOrBlank()) {
            try {
                val presets = SoundfontMetadataReader.readPresets(File(localPath))
                if (presets.isNotEmpty()) {
                    // A successful read refreshes the cache, so a later call can still list
                    // presets if the file becomes unreadable.
                    AppRepository.putCachedSoundfontPresets(soundfont.id, presets)
                    return buildResult(
                        presets,
                        "${soundfont.displayName}：${presets.size} 个预设，${InstrumentCatalog.availableBanks(presets).size} 个 bank"
                    )
                }
            } catch (_: Exception) {
            }
        }

        // 如果本地文件不存在或为空，回退到缓存
        val cachedPresets = AppRepository.getCachedSoundfontPresets(soundfont.id)
        if (!cachedPresets.isNullOrEmpty()) {
            return buildResult(
                cachedPresets,
                "已载入缓存：${cachedPresets.size} 个预设，${InstrumentCatalog.availableBanks(cachedPresets).size} 个 bank"
            )
        }

        // 如果都失败了，尝试通过URI读取（兜底）
        if (!uriString.isNullOrBlank()) {
            try {
                val presets = SoundfontMetadataReader.readPresets(this, Uri.parse(uriString))
                if (presets.isNotEmpty()) {
                    AppRepository.putCachedSoundfontPresets(soundfont.id, presets)
                    return buildResult(
                        presets,
                        "${soundfont.displayName}：${presets.size} 个预设，${InstrumentCatalog.availableBanks(presets).size} 个 bank"
                    )
                }
            } catch (_: Exception) {
            }
        }

        return buildResult(
            InstrumentCatalog.getDefaultPresets(),
            "${soundfont.displayName} 未读到可用预设，已回退到默认列表"
        )
    }

    private fun updateTransportUi() {
        btnPlayPause.text = if (isPlaying) {
            UiText.get(this, "pause", "Pause")
        } else {
            UiText.get(this, "play", "Play")
        }
    }

    private fun updateBpmText() {
        tvBpm.text = "${UiText.get(this, "bpm", "BPM")}: ${AppRepository.bpm}"
    }

    private fun updateLengthText() {
        tvLength.text = "${UiText.get(this, "length", "Len")}: ${currentLength}"
    }

    private fun currentSelectedChannel(): PatternChannelData? {
        return AppRepository.getSelectedChannel(pattern)
    }

    private fun isLayerSelected(): Boolean = currentSelectedChannel()?.isLayer == true

    private fun currentPlaybackSpecs(): List<AppRepository.PlaybackChannelSpec> {
        // With no selected channel there is nothing to play, so the result is empty.
        val selectedChannelId = currentSelectedChannel()?.id ?: return emptyList()
        return AppRepository.computePlaybackSpecsForChannel(pattern, selectedChannelId)
    }

    private fun previewNoteForSelectedChannel(note: MidiNoteData) {
        val specs = currentPlaybackSpecs()
        if (specs.isEmpty()) {
            // An empty result is only reported for a layer; other channels return silently.
            if (isLayerSelected()) {
                tvEditorStatus.text = UiText.get(this, "no_available_instrument_channels", "No available instrument channels to add")
            }
            return
        }
        // A layer can resolve to several channels, so each spec gets its own preview of the same
        // note.
        specs.forEach { spec ->
            AppAudioEngine.previewNote(note.pitch, note.velocity, spec.selectedProgram, spec.patchSettings.pan, spec.patchSettings.level, bankMSB = spec.selectedBank, soundfontPath = spec.resolvedSoundfontPath, patchSettings = spec.patchSettings)
        }
    }

    private fun openLayerEditor() {
        val selected = currentSelectedChannel()
        // With no selected channel the layer id extra is put as null.
        startActivity(
            Intent(this, LayerEditorActivity::class.java)
                .putExtra("pattern_id", pattern.id)
                .putExtra("layer_channel_id", selected?.id)
        )
    }

    fun openChannelDrawer() {
        // The drawer is rendered before it becomes visible so it never shows stale channels.
        renderChannelDrawer()
        channelDrawerOverlay.visibility = View.VISIBLE
    }

    fun closeChannelDrawer() {
        channelDrawerOverlay.visibility = View.GONE
    }

}
