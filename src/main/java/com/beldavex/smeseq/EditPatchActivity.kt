/*
 * Edits the sound settings of the channel currently selected in one pattern, with knobs grouped
 * into three tabs and two buttons that toggle control-change modes. onCreate looks the pattern up
 * in AppRepository, stores any automation preview value passed in the intent, binds the views,
 * copies the settings into knobs and labels, and only then installs the knob listeners. Each knob
 * callback writes straight into pattern.patchSettings and refreshes its label. A picker dialog
 * reroutes the channel's mixer output through AppRepository and asks AppAudioEngine to refresh
 * live routing, and theme colours are applied once by walking the view tree.
 */
package com.beldavex.smeseq

import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class EditPatchActivity : AppCompatActivity() {

    /**
     * Names the three sections; showTab keeps exactly one of them visible.
     */
    private enum class Tab { MODULATION, LEVEL, FILTER }

    /**
     * The object returned by AppRepository; edits go straight into its patchSettings, and this
     * activity makes no separate save call.
     */
    private lateinit var pattern: PatternData

    private lateinit var btnBack: Button
    private lateinit var btnResetDefaults: Button
    private lateinit var btnTabMod: Button
    private lateinit var btnTabLevel: Button
    private lateinit var btnTabFilter: Button
    private lateinit var btnLevelCcMode: Button
    private lateinit var btnPanCcMode: Button
    private lateinit var tvPatchTitle: TextView
    private lateinit var tvPatchStatus: TextView
    private lateinit var tvOutputSlotDisplay: TextView
    private lateinit var rootPatchEditor: View

    private lateinit var sectionModulation: LinearLayout
    private lateinit var sectionLevel: LinearLayout
    private lateinit var sectionFilter: LinearLayout

    private lateinit var knobChannelVolume: PatchKnobView
    private lateinit var knobLevel: PatchKnobView
    private lateinit var knobPan: PatchKnobView
    private lateinit var knobAmpAttack: PatchKnobView
    private lateinit var knobAmpDecay: PatchKnobView
    private lateinit var knobAmpSustain: PatchKnobView
    private lateinit var knobAmpRelease: PatchKnobView
    private lateinit var knobLfoRate: PatchKnobView
    private lateinit var knobLfoDepth: PatchKnobView
    private lateinit var knobFilterCutoff: PatchKnobView
    private lateinit var knobFilterResonance: PatchKnobView
    private lateinit var knobFilterAttack: PatchKnobView
    private lateinit var knobFilterDecay: PatchKnobView
    private lateinit var knobFilterSustain: PatchKnobView
    private lateinit var knobFilterRelease: PatchKnobView
    private lateinit var knobFilterEnvAmount: PatchKnobView
    private lateinit var knobFilterLfoRate: PatchKnobView
    private lateinit var knobFilterLfoDepth: PatchKnobView
    private lateinit var knobVibratoDepth: PatchKnobView
    private lateinit var knobVibratoRate: PatchKnobView
    private lateinit var knobModulation: PatchKnobView

    private lateinit var tvChannelVolumeValue: TextView
    private lateinit var tvLevelValue: TextView
    private lateinit var tvPanValue: TextView
    private lateinit var tvAmpAttackValue: TextView
    private lateinit var tvAmpDecayValue: TextView
    private lateinit var tvAmpSustainValue: TextView
    private lateinit var tvAmpReleaseValue: TextView
    private lateinit var tvLfoRateValue: TextView
    private lateinit var tvLfoDepthValue: TextView
    private lateinit var tvFilterCutoffValue: TextView
    private lateinit var tvFilterResonanceValue: TextView
    private lateinit var tvFilterAttackValue: TextView
    private lateinit var tvFilterDecayValue: TextView
    private lateinit var tvFilterSustainValue: TextView
    private lateinit var tvFilterReleaseValue: TextView
    private lateinit var tvFilterEnvAmountValue: TextView
    private lateinit var tvFilterLfoRateValue: TextView
    private lateinit var tvFilterLfoDepthValue: TextView
    private lateinit var tvVibratoDepthValue: TextView
    private lateinit var tvVibratoRateValue: TextView
    private lateinit var tvModulationValue: TextView
    /**
     * When non-null this replaces the stored modulation on the modulation knob and label; it is
     * set from the intent, cleared on reset and overwritten by every modulation knob change.
     */
    private var modulationAutomationPreviewValue: Int? = null
    /**
     * Read from the intent and cleared on reset; stays null when the extra is absent.
     */
    private var modulationAutomationPreviewStep: Float? = null
    /**
     * Stays null if the font asset fails to load, and then the views keep their current typeface.
     */
    private var mixerDigitTypeface: Typeface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveMode.install(this)
        setContentView(R.layout.activity_edit_patch)
        UiText.apply(findViewById(android.R.id.content))
        // Loaded before bindViews, which already applies it to the output slot display; called
        // after bindViews, that first assignment would find null.
        mixerDigitTypeface = runCatching {
            Typeface.createFromAsset(assets, "fonts/mixertype.ttf")
        }.getOrNull()

        val patternId = intent.getStringExtra("pattern_id").orEmpty()
        // With no matching pattern the activity closes and returns at once, before bindViews runs,
        // so no lateinit view field is ever touched.
        pattern = AppRepository.getPatternById(patternId) ?: run {
            finish()
            return
        }
        // The extra is clamped to 0..127, so 200 becomes 127 and -5 becomes 0; the stored
        // modulation is only the fallback for getIntExtra.
        if (intent.hasExtra("automation_preview_modulation_value")) {
            modulationAutomationPreviewValue =
                intent.getIntExtra("automation_preview_modulation_value", pattern.patchSettings.modulation)
                    .coerceIn(0, 127)
        }
        // Uses hasExtra because getFloatExtra alone cannot tell a missing extra from a real 0.
        modulationAutomationPreviewStep = if (intent.hasExtra("automation_preview_step")) {
            intent.getFloatExtra("automation_preview_step", 0f)
        } else {
            null
        }

        bindViews()
        // Uses the selected channel's name, or the pattern name when no channel is selected.
        tvPatchTitle.text = UiText.get(this, "edit_patch_title", "Edit Patch") + " - " + currentChannelDisplayName()
        btnBack.setOnClickListener { finish() }
        // The preview fields are cleared first so that the rebind shows the default modulation
        // rather than the old preview value; the settings object is replaced as a whole, not
        // edited field by field.
        btnResetDefaults.setOnClickListener {
            modulationAutomationPreviewValue = null
            modulationAutomationPreviewStep = null
            pattern.patchSettings = PatchSettingsData()
            bindPatchValuesToUi()
            Toast.makeText(this, UiText.get(this, "patch_reset_done", "Patch parameters reset to defaults"), Toast.LENGTH_SHORT).show()
        }
        btnTabMod.setOnClickListener { showTab(Tab.MODULATION) }
        btnTabLevel.setOnClickListener { showTab(Tab.LEVEL) }
        btnTabFilter.setOnClickListener { showTab(Tab.FILTER) }
        // Flips between the two strings; any stored value other than "CC7", even one that is not
        // "CC11", becomes "CC7" on the first tap.
        btnLevelCcMode.setOnClickListener {
            pattern.patchSettings.levelCcMode =
                if (pattern.patchSettings.levelCcMode == "CC7") {
                    "CC11"
                } else {
                    "CC7"
                }
            updateCcModeButtons()
        }
        // Same toggle for pan: any value other than "CC8" becomes "CC8".
        btnPanCcMode.setOnClickListener {
            pattern.patchSettings.panCcMode =
                if (pattern.patchSettings.panCcMode == "CC8") {
                    "CC10"
                } else {
                    "CC8"
                }
            updateCcModeButtons()
        }
        tvOutputSlotDisplay.setOnClickListener { showOutputSlotPicker() }

        // Values are pushed into the knobs before installKnobListeners runs, so this first fill
        // cannot reach the assignment lambdas that write back into patchSettings.
        bindPatchValuesToUi()
        installKnobListeners()
        // Runs after bindPatchValuesToUi, which already coloured the output slot display; the
        // recursive text pass keeps that colour by checking the view id.
        applyThemeToPatchEditor()
        // Opens on the level tab.
        showTab(Tab.LEVEL)
        tvPatchStatus.visibility = View.GONE
    }

    private fun currentChannelDisplayName(): String {
        val channel = AppRepository.getSelectedChannel(pattern)
        return channel?.name ?: pattern.name
    }

    /**
     * Must run before any method that touches the lateinit view fields; each lookup assumes the
     * matching id exists in activity_edit_patch.
     */
    private fun bindViews() {
        btnBack = findViewById(R.id.btnPatchBack)
        btnResetDefaults = findViewById(R.id.btnResetDefaults)
        btnTabMod = findViewById(R.id.btnTabModulation)
        btnTabLevel = findViewById(R.id.btnTabLevel)
        btnTabFilter = findViewById(R.id.btnTabFilter)
        btnLevelCcMode = findViewById(R.id.btnLevelCcMode)
        btnPanCcMode = findViewById(R.id.btnPanCcMode)
        tvPatchTitle = findViewById(R.id.tvPatchTitle)
        tvPatchStatus = findViewById(R.id.tvPatchStatus)
        tvOutputSlotDisplay = findViewById(R.id.tvOutputSlotDisplay)
        tvOutputSlotDisplay.typeface = mixerDigitTypeface ?: tvOutputSlotDisplay.typeface
        rootPatchEditor = findViewById(R.id.rootPatchEditor)

        sectionModulation = findViewById(R.id.sectionModulation)
        sectionLevel = findViewById(R.id.sectionLevel)
        sectionFilter = findViewById(R.id.sectionFilter)

        knobChannelVolume = findViewById(R.id.knobChannelVolume)
        knobLevel = findViewById(R.id.knobLevel)
        knobPan = findViewById(R.id.knobPan)
        knobAmpAttack = findViewById(R.id.knobAmpAttack)
        knobAmpDecay = findViewById(R.id.knobAmpDecay)
        knobAmpSustain = findViewById(R.id.knobAmpSustain)
        knobAmpRelease = findViewById(R.id.knobAmpRelease)
        knobLfoRate = findViewById(R.id.knobLfoRate)
        knobLfoDepth = findViewById(R.id.knobLfoDepth)
        knobFilterCutoff = findViewById(R.id.knobFilterCutoff)
        knobFilterResonance = findViewById(R.id.knobFilterResonance)
        knobFilterAttack = findViewById(R.id.knobFilterAttack)
        knobFilterDecay = findViewById(R.id.knobFilterDecay)
        knobFilterSustain = findViewById(R.id.knobFilterSustain)
        knobFilterRelease = findViewById(R.id.knobFilterRelease)
        knobFilterEnvAmount = findViewById(R.id.knobFilterEnvAmount)
        knobFilterLfoRate = findViewById(R.id.knobFilterLfoRate)
        knobFilterLfoDepth = findViewById(R.id.knobFilterLfoDepth)
        knobVibratoDepth = findViewById(R.id.knobVibratoDepth)
        knobVibratoRate = findViewById(R.id.knobVibratoRate)
        knobModulation = findViewById(R.id.knobModulation)

        tvChannelVolumeValue = findViewById(R.id.tvChannelVolumeValue)
        tvLevelValue = findViewById(R.id.tvLevelValue)
        tvPanValue = findViewById(R.id.tvPanValue)
        tvAmpAttackValue = findViewById(R.id.tvAmpAttackValue)
        tvAmpDecayValue = findViewById(R.id.tvAmpDecayValue)
        tvAmpSustainValue = findViewById(R.id.tvAmpSustainValue)
        tvAmpReleaseValue = findViewById(R.id.tvAmpReleaseValue)
        tvLfoRateValue = findViewById(R.id.tvLfoRateValue)
        tvLfoDepthValue = findViewById(R.id.tvLfoDepthValue)
        tvFilterCutoffValue = findViewById(R.id.tvFilterCutoffValue)
        tvFilterResonanceValue = findViewById(R.id.tvFilterResonanceValue)
        tvFilterAttackValue = findViewById(R.id.tvFilterAttackValue)
        tvFilterDecayValue = findViewById(R.id.tvFilterDecayValue)
        tvFilterSustainValue = findViewById(R.id.tvFilterSustainValue)
        tvFilterReleaseValue = findViewById(R.id.tvFilterReleaseValue)
        tvFilterEnvAmountValue = findViewById(R.id.tvFilterEnvAmountValue)
        tvFilterLfoRateValue = findViewById(R.id.tvFilterLfoRateValue)
        tvFilterLfoDepthValue = findViewById(R.id.tvFilterLfoDepthValue)
        tvVibratoDepthValue = findViewById(R.id.tvVibratoDepthValue)
        tvVibratoRateValue = findViewById(R.id.tvVibratoRateValue)
        tvModulationValue = findViewById(R.id.tvModulationValue)
    }

    /**
     * Copies every setting into its knob and its label and refreshes the mode buttons and output
     * display; it is called at creation and again after a reset.
     */
    private fun bindPatchValuesToUi() {
        val p = pattern.patchSettings

        // Only the channel volume knob gets an explicit range and formatter; a stored 150 shows as
        // 100 on the knob, while the label line below prints the stored number unchanged.
        knobChannelVolume.setRange(0, 100)
        knobChannelVolume.setValue(p.channelVolume.coerceIn(0, 100))
        knobChannelVolume.setDisplayFormatter { it.toString() }
        knobLevel.setValue(p.level)
        knobPan.setValue(p.pan)
        knobAmpAttack.setValue(p.ampAttack)
        knobAmpDecay.setValue(p.ampDecay)
        knobAmpSustain.setValue(p.ampSustain)
        knobAmpRelease.setValue(p.ampRelease)
        knobLfoRate.setValue(p.lfoRate)
        knobLfoDepth.setValue(p.lfoDepth)
        knobFilterCutoff.setValue(p.filterCutoff)
        knobFilterResonance.setValue(p.filterResonance)
        knobFilterAttack.setValue(p.filterAttack)
        knobFilterDecay.setValue(p.filterDecay)
        knobFilterSustain.setValue(p.filterSustain)
        knobFilterRelease.setValue(p.filterRelease)
        knobFilterEnvAmount.setValue(p.filterEnvAmount)
        knobFilterLfoRate.setValue(p.filterLfoRate)
        knobFilterLfoDepth.setValue(p.filterLfoDepth)
        knobVibratoDepth.setValue(p.vibratoDepth)
        knobVibratoRate.setValue(p.vibratoRate)
        // A preview value, when present, wins over the stored modulation for both knob and label.
        knobModulation.setValue(modulationAutomationPreviewValue ?: p.modulation)

        tvChannelVolumeValue.text = p.channelVolume.toString()
        tvLevelValue.text = p.level.toString()
        tvPanValue.text = p.pan.toString()
        tvAmpAttackValue.text = p.ampAttack.toString()
        tvAmpDecayValue.text = p.ampDecay.toString()
        tvAmpSustainValue.text = p.ampSustain.toString()
        tvAmpReleaseValue.text = p.ampRelease.toString()
        tvLfoRateValue.text = p.lfoRate.toString()
        tvLfoDepthValue.text = p.lfoDepth.toString()
        tvFilterCutoffValue.text = p.filterCutoff.toString()
        tvFilterResonanceValue.text = p.filterResonance.toString()
        tvFilterAttackValue.text = p.filterAttack.toString()
        tvFilterDecayValue.text = p.filterDecay.toString()
        tvFilterSustainValue.text = p.filterSustain.toString()
        tvFilterReleaseValue.text = p.filterRelease.toString()
        tvFilterEnvAmountValue.text = p.filterEnvAmount.toString()
        tvFilterLfoRateValue.text = p.filterLfoRate.toString()
        tvFilterLfoDepthValue.text = p.filterLfoDepth.toString()
        tvVibratoDepthValue.text = p.vibratoDepth.toString()
        tvVibratoRateValue.text = p.vibratoRate.toString()
        tvModulationValue.text = (modulationAutomationPreviewValue ?: p.modulation).toString()
        updateCcModeButtons()
        updateOutputSlotDisplay()
    }

    /**
     * Button text is decided with the same equality checks as the toggles, so an unexpected stored
     * value shows as the CC11 or CC10 label.
     */
    private fun updateCcModeButtons() {
        btnLevelCcMode.text =
            if (pattern.patchSettings.levelCcMode == "CC7") "Level Control: CC7" else "Level Control: CC11"
        btnPanCcMode.text =
            if (pattern.patchSettings.panCcMode == "CC8") "Pan Control: CC8" else "Pan Control: CC10"
    }

    /**
     * Each knob except modulation goes through bindKnob with a lambda that stores the value in the
     * matching field of pattern.patchSettings.
     */
    private fun installKnobListeners() {
        // Clamps to 0..100 before storing, matching the knob range set in bindPatchValuesToUi.
        bindKnob(knobChannelVolume, tvChannelVolumeValue) { pattern.patchSettings.channelVolume = it.coerceIn(0, 100) }
        bindKnob(knobLevel, tvLevelValue) { pattern.patchSettings.level = it }
        bindKnob(knobPan, tvPanValue) { pattern.patchSettings.pan = it }
        bindKnob(knobAmpAttack, tvAmpAttackValue) { pattern.patchSettings.ampAttack = it }
        bindKnob(knobAmpDecay, tvAmpDecayValue) { pattern.patchSettings.ampDecay = it }
        bindKnob(knobAmpSustain, tvAmpSustainValue) { pattern.patchSettings.ampSustain = it }
        bindKnob(knobAmpRelease, tvAmpReleaseValue) { pattern.patchSettings.ampRelease = it }
        bindKnob(knobLfoRate, tvLfoRateValue) { pattern.patchSettings.lfoRate = it }
        bindKnob(knobLfoDepth, tvLfoDepthValue) { pattern.patchSettings.lfoDepth = it }
        bindKnob(knobFilterCutoff, tvFilterCutoffValue) { pattern.patchSettings.filterCutoff = it }
        bindKnob(knobFilterResonance, tvFilterResonanceValue) { pattern.patchSettings.filterResonance = it }
        bindKnob(knobFilterAttack, tvFilterAttackValue) { pattern.patchSettings.filterAttack = it }
        bindKnob(knobFilterDecay, tvFilterDecayValue) { pattern.patchSettings.filterDecay = it }
        bindKnob(knobFilterSustain, tvFilterSustainValue) { pattern.patchSettings.filterSustain = it }
        bindKnob(knobFilterRelease, tvFilterReleaseValue) { pattern.patchSettings.filterRelease = it }
        bindKnob(knobFilterEnvAmount, tvFilterEnvAmountValue) { pattern.patchSettings.filterEnvAmount = it }
        bindKnob(knobFilterLfoRate, tvFilterLfoRateValue) { pattern.patchSettings.filterLfoRate = it }
        bindKnob(knobFilterLfoDepth, tvFilterLfoDepthValue) { pattern.patchSettings.filterLfoDepth = it }
        bindKnob(knobVibratoDepth, tvVibratoDepthValue) { pattern.patchSettings.vibratoDepth = it }
        bindKnob(knobVibratoRate, tvVibratoRateValue) { pattern.patchSettings.vibratoRate = it }
        // Modulation is clamped to 0..127 and also written into the preview field, so later
        // rebinds show what the user last chose instead of the preview from the intent; a reported
        // 140 is stored and shown as 127.
        knobModulation.setOnKnobChangeListener(object : PatchKnobView.OnKnobChangeListener {
            override fun onValueChanged(value: Int, fromUser: Boolean) {
                val normalized = value.coerceIn(0, 127)
                modulationAutomationPreviewValue = normalized
                pattern.patchSettings.modulation = normalized
                tvModulationValue.text = normalized.toString()
            }
        })
    }

    /**
     * Slot -1, or no selected channel, shows "M"; otherwise the display is one-based, so slot 0
     * shows "1" and slot 3 shows "4". The background, colour, size and typeface are set again on
     * every call.
     */
    private fun updateOutputSlotDisplay() {
        val selected = AppRepository.getSelectedChannel(pattern)
        val slot = selected?.outputMixerSlotIndex ?: -1
        tvOutputSlotDisplay.text = if (slot < 0) "M" else (slot + 1).toString()
        val bg = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = 0f
            setColor(Color.parseColor("#0A0D10"))
            setStroke(2, Color.parseColor("#2A3138"))
        }
        tvOutputSlotDisplay.background = bg
        tvOutputSlotDisplay.setTextColor(Color.parseColor("#00F07F"))
        tvOutputSlotDisplay.textSize = 26f
        tvOutputSlotDisplay.typeface = mixerDigitTypeface ?: tvOutputSlotDisplay.typeface
    }

    /**
     * Does nothing when no channel is selected; the choices come from AppRepository and the dialog
     * has a single-choice list.
     */
    private fun showOutputSlotPicker() {
        val selected = AppRepository.getSelectedChannel(pattern) ?: return
        val options = AppRepository.getMixerOutputChoices()
        val listView = android.widget.ListView(this)
        listView.adapter = android.widget.ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, options)
        listView.choiceMode = android.widget.ListView.CHOICE_MODE_SINGLE
        // List position 0 stands for the master output (slot -1).
        listView.setItemChecked((selected.outputMixerSlotIndex + 1).coerceAtLeast(0), true)
        AlertDialog.Builder(this)
            .setTitle("Output Insert")
            .setView(listView)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("OK") { _, _ ->
                val checked = listView.checkedItemPosition.coerceAtLeast(0)
                // Inverts the offset used for the initial check: position 3 gives slot 2, position
                // 0 gives slot -1.
                val mappedSlot = checked - 1
                AppRepository.setPatternChannelOutput(pattern, selected.id, mappedSlot)
                // Routing is refreshed before the display so both read the channel after
                // setPatternChannelOutput has run.
                refreshLivePatternOutputControls()
                updateOutputSlotDisplay()
            }
            .show()
    }

    /**
     * Looks the selected channel up again instead of reusing the one captured in the dialog, and
     * passes its current outputMixerSlotIndex to the audio engine; returns quietly if no channel
     * is selected.
     */
    private fun refreshLivePatternOutputControls() {
        val selected = AppRepository.getSelectedChannel(pattern) ?: return
        AppAudioEngine.refreshLiveMixerRoutingForOutput(selected.outputMixerSlotIndex)
    }

    /**
     * fromUser is ignored, so programmatic and user changes are handled alike; the label shows the
     * value the knob reported, not what assign stored.
     */
    private fun bindKnob(knob: PatchKnobView, valueView: TextView, assign: (Int) -> Unit) {
        knob.setOnKnobChangeListener(object : PatchKnobView.OnKnobChangeListener {
            override fun onValueChanged(value: Int, fromUser: Boolean) {
                assign(value)
                valueView.text = value.toString()
            }
        })
    }

    /**
     * Disables the button of the shown tab and enables the other two, so only a different tab can
     * be chosen.
     */
    private fun showTab(tab: Tab) {
        sectionModulation.visibility = if (tab == Tab.MODULATION) View.VISIBLE else View.GONE
        sectionLevel.visibility = if (tab == Tab.LEVEL) View.VISIBLE else View.GONE
        sectionFilter.visibility = if (tab == Tab.FILTER) View.VISIBLE else View.GONE
        btnTabMod.isEnabled = tab != Tab.MODULATION
        btnTabLevel.isEnabled = tab != Tab.LEVEL
        btnTabFilter.isEnabled = tab != Tab.FILTER
    }

    /**
     * Picks light or dark colours from the system night mode. The order of the passes matters:
     * text colours first, then button text, then knob cards, each later pass overriding the
     * earlier ones on the views it touches.
     */
    private fun applyThemeToPatchEditor() {
        val isDark = isDarkThemeActive()
        val rootBg = if (isDark) Color.BLACK else Color.WHITE
        val primaryText = if (isDark) Color.WHITE else Color.BLACK
        val cardFill = Color.parseColor(if (isDark) "#1E1E1E" else "#F4F4F4")
        val cardText = if (isDark) Color.WHITE else Color.BLACK
        val knobTrack = Color.parseColor(if (isDark) "#8A8A8A" else "#7A7A7A")
        val knobFill = Color.parseColor(if (isDark) "#2B2B2B" else "#E4E4E4")
        val knobArc = if (isDark) Color.WHITE else Color.parseColor("#222222")
        // Button text is white in both modes.
        val buttonText = Color.WHITE

        rootPatchEditor.setBackgroundColor(rootBg)
        // Skips buttons so the next pass alone decides their colour.
        applyTextColorRecursive(rootPatchEditor, primaryText)
        applyButtonTextColorRecursive(rootPatchEditor, buttonText)
        // Applied last so text inside knob cards takes the card text colour over the general one.
        applyKnobCardTheme(rootPatchEditor, cardFill, cardText)

        // Holds each of the 21 knobs bound in bindViews; a knob added to the layout must be added
        // here too or it keeps its default colours.
        val knobs = listOf(
            knobChannelVolume,
            knobLevel,
            knobPan,
            knobAmpAttack,
            knobAmpDecay,
            knobAmpSustain,
            knobAmpRelease,
            knobLfoRate,
            knobLfoDepth,
            knobFilterCutoff,
            knobFilterResonance,
            knobFilterAttack,
            knobFilterDecay,
            knobFilterSustain,
            knobFilterRelease,
            knobFilterEnvAmount,
            knobFilterLfoRate,
            knobFilterLfoDepth,
            knobVibratoDepth,
            knobVibratoRate,
            knobModulation
        )
        knobs.forEach {
            it.applyTheme(
                knobFill,
                knobTrack,
                knobArc,
                cardText
            )
        }
    }

    /**
     * Depth-first walk over the whole tree. Button extends TextView, hence the explicit exclusion;
     * the output slot display keeps its fixed colour whatever the theme.
     */
    private fun applyTextColorRecursive(view: View, color: Int) {
        if (view is TextView && view !is Button) view.setTextColor(
            if (view.id == R.id.tvOutputSlotDisplay) Color.parseColor("#00F07F") else color
        )
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyTextColorRecursive(view.getChildAt(i), color)
            }
        }
    }

    /**
     * Recolours every Button at any depth, including the tab and mode buttons.
     */
    private fun applyButtonTextColorRecursive(view: View, color: Int) {
        if (view is Button) {
            view.setTextColor(color)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyButtonTextColorRecursive(view.getChildAt(i), color)
            }
        }
    }

    /**
     * Any ViewGroup with a PatchKnobView somewhere beneath it gets the card fill. Its direct
     * TextView children take the text colour, and the walk continues only into its other children,
     * so every group on the path down to a knob is filled while groups with no knob below are
     * skipped.
     */
    private fun applyKnobCardTheme(view: View, backgroundColor: Int, textColor: Int) {
        if (view is ViewGroup) {
            if (containsPatchKnobView(view)) {
                view.setBackgroundColor(backgroundColor)
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    // Button is a TextView, so a button sitting directly in such a group also
                    // takes the card text colour here, replacing the colour from the button pass.
                    if (child is TextView) {
                        child.setTextColor(textColor)
                    } else {
                        applyKnobCardTheme(child, backgroundColor, textColor)
                    }
                }
                // Returning here stops the outer loop below from visiting the same children a
                // second time.
                return
            }
            for (i in 0 until view.childCount) {
                applyKnobCardTheme(view.getChildAt(i), backgroundColor, textColor)
            }
        }
    }

    /**
     * Returns at the first knob found in a depth-first search; a view with no knob anywhere below
     * it returns false.
     */
    private fun containsPatchKnobView(view: View): Boolean {
        if (view is PatchKnobView) return true
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (containsPatchKnobView(view.getChildAt(i))) return true
            }
        }
        return false
    }

    /**
     * Masks the night bits out of uiMode; an undefined or "no" night mode counts as light.
     */
    private fun isDarkThemeActive(): Boolean {
        val mode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return mode == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Immersive mode is installed once in onCreate and applied again whenever the activity comes
     * back to the front.
     */
    override fun onResume() {
        super.onResume()
        ImmersiveMode.apply(this)
    }

    /**
     * Reapplies when focus returns, for example after the output picker dialog closes; losing
     * focus changes nothing.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ImmersiveMode.apply(this)
    }
}
