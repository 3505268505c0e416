/*
 * Shows the mixer screen: a row of channel strips (the master bus, then one strip per insert in
 * AppRepository) and, below it, the effects chain of the selected strip. Each edit is written to
 * AppRepository first, and renderChannels and renderEffectsPanel then rebuild the views from it,
 * so the views hold no mixer state of their own. selectedChannelIndex is the shared selection: -1
 * is the master, and any other value is an insert index. Rendering, the dialogs and the effect
 * editor intent all read it. While the activity is resumed, a main-thread handler polls
 * AppAudioEngine every 80 ms and writes the levels into the widgets that stripWidgets recorded
 * during the last render.
 */
package com.beldavex.smeseq

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.roundToInt

class MixerActivity : AppCompatActivity() {

    /**
     * Groups effect keys under a category key for the picker dialog. Both display functions
     * resolve keys through UiText with the key itself as the fallback, so an untranslated key is
     * shown raw. The picker's OK handler maps the keys, not these display strings, to stored
     * names.
     */
    private data class EffectCategory(
        val nameKey: String,
        val effectKeys: List<String>
    ) {
        fun displayName(context: Context): String =
            UiText.get(context, nameKey, nameKey)

        fun displayEffects(context: Context): List<String> =
            effectKeys.map { key ->
                UiText.get(context, key, key)
            }
    }

    /**
     * Links a strip's meter label and fader to its slot so refreshMetersOnly can update levels
     * without rebuilding views. slotIndex uses the same convention as selection, with -1 for the
     * master.
     */
    private data class StripWidgets(
        val meterLabel: TextView,
        val fader: MixerFaderView,
        val slotIndex: Int
    )

    private lateinit var channelContainer: LinearLayout
    private lateinit var effectsListContainer: LinearLayout
    private lateinit var addChannelStrip: LinearLayout
    private lateinit var addEffectBar: LinearLayout

    /**
     * Valid values are -1 (master) or 0 until the insert count. renderChannels clamps it down
     * after inserts shrink, and with zero inserts the clamp gives -1, which selects the master.
     */
    private var selectedChannelIndex: Int = -1
    /**
     * Cleared and refilled on every renderChannels, so its entries always point at the strips
     * currently attached rather than discarded ones.
     */
    private val stripWidgets = mutableListOf<StripWidgets>()
    /**
     * Null when the font asset cannot be loaded. buildDigitBox then keeps the TextView's default
     * typeface.
     */
    private var mixTypeface: Typeface? = null
    private val meterHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself: each run updates the meters and posts itself again 80 ms later, about
     * 12.5 updates a second. onResume starts the loop and onPause removes every pending post of
     * this runnable.
     */
    private val meterRunnable = object : Runnable {
        override fun run() {
            refreshMetersOnly()
            meterHandler.postDelayed(this, 80L)
        }
    }

    /**
     * List order is the order of the picker's category list, and index 0 is the category
     * preselected when the dialog opens.
     */
    private val effectCategories = listOf(
        EffectCategory("room_space", listOf("reverb", "early_reflection", "tape_delay")),
        EffectCategory("level", listOf("vol_pan"))
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, ahead of any view inflation in this
        // activity.
        ThemeManager.applySavedTheme(this)
        super.onCreate(savedInstanceState)
        ImmersiveMode.install(this)
        AppRuntimeBootstrap.ensureReady(applicationContext)
        setContentView(R.layout.activity_mixer)
        // Called after setContentView so the inflated layout exists to be translated.
        UiText.apply(findViewById(android.R.id.content))

        // runCatching turns a missing or unreadable font asset into null instead of an exception
        // during onCreate.
        mixTypeface = runCatching { Typeface.createFromAsset(assets, "fonts/mixertype.ttf") }.getOrNull()
        channelContainer = findViewById(R.id.mixerChannelContainer)
        effectsListContainer = findViewById(R.id.effectsListContainer)
        addChannelStrip = findViewById(R.id.addChannelStrip)
        addEffectBar = findViewById(R.id.addEffectBar)

        findViewById<TextView>(R.id.tvMixerTitle).text = UiText.get(this, "mixer", "Mixer")
        findViewById<ImageButton>(R.id.btnMixerClose).setOnClickListener {
            finish()
        }

        addChannelStrip.setOnClickListener {
            // The value returned by addMixerInsert becomes the selection, so the new strip is
            // highlighted and its (initially listed) chain is shown.
            selectedChannelIndex = AppRepository.addMixerInsert()
            renderChannels()
            renderEffectsPanel()
        }

        addEffectBar.setOnClickListener {
            showEffectPickerDialog()
        }

        renderChannels()
        renderEffectsPanel()
    }

    override fun onResume() {
        super.onResume()
        // Re-rendered on every resume so chain edits made in EffectEditorActivity, which an effect
        // item opens, show up on return.
        renderEffectsPanel()
        meterHandler.post(meterRunnable)
    }

    override fun onPause() {
        super.onPause()
        meterHandler.removeCallbacks(meterRunnable)
    }

    /**
     * Full rebuild: drops the old strips and widget records, adds the master first and then one
     * strip per insert, and fills the meters at once instead of waiting up to 80 ms for the next
     * poll.
     */
    private fun renderChannels() {
        stripWidgets.clear()
        channelContainer.removeAllViews()

        channelContainer.addView(createMasterStrip())

        val insertCount = AppRepository.getMixerInsertCount()
        // Keeps the selection inside the current inserts. For example, if 4 is selected and only 3
        // inserts remain, the selection becomes 2. If no inserts remain, it becomes -1, the
        // master.
        if (selectedChannelIndex >= insertCount) {
            selectedChannelIndex = insertCount - 1
        }

        for (i in 0 until insertCount) {
            channelContainer.addView(createInsertStrip(i))
        }

        refreshMetersOnly()
    }

    private fun createMasterStrip(): View {
        // Highlighted when the master is selected, which is the -1 convention.
        val strip = baseStripView(selected = selectedChannelIndex == -1)
        strip.setOnClickListener {
            selectedChannelIndex = -1
            renderChannels()
            renderEffectsPanel()
        }

        strip.addView(buildDigitBox("M", master = true))
        strip.addView(buildSpacer(8))
        val meterLabel = buildMiniLabel("-inf")
        strip.addView(meterLabel)
        strip.addView(buildSpacer(8))

        strip.addView(buildVerticalName(UiText.get(this, "master", "Master")))
        strip.addView(buildSpacer(8))

        val states = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        // Local forwarder to buildStateButton, so each call site can use named arguments.
        fun stateButton(label: String, active: Boolean, activeColor: String, inactiveColor: String, click: () -> Unit): View {
            return buildStateButton(label, active, activeColor, inactiveColor, click)
        }

        states.addView(
            stateButton(
                label = "S",
                active = AppRepository.getMasterSolo(),
                activeColor = "#598f62",
                inactiveColor = "#4a4f56"
            ) {
                // Reads the repository at click time and writes the opposite value. The rebuild
                // that follows is what recolours the button, because its colour is fixed when it
                // is created.
                AppRepository.setMasterSolo(!AppRepository.getMasterSolo())
                renderChannels()
            }
        )
        states.addView(buildSpacer(4, horizontal = true))
        states.addView(
            stateButton(
                label = "M",
                active = AppRepository.getMasterMuted(),
                activeColor = "#a05252",
                inactiveColor = "#4a4f56"
            ) {
                AppRepository.setMasterMuted(!AppRepository.getMasterMuted())
                renderChannels()
            }
        )
        strip.addView(states)
        strip.addView(buildSpacer(8))

        // The fader writes every change straight to AppRepository without a re-render, so dragging
        // does not rebuild the strip under the finger.
        val fader = MixerFaderView(this).apply {
            value = AppRepository.getMasterVolume()
            onValueChanged = {
                AppRepository.setMasterVolume(it)
            }
        }

        // A height of 0 with weight 1 makes the fader take all vertical space left after the
        // fixed-size elements above it.
        strip.addView(
            fader,
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply {
                topMargin = dp(8)
            }
        )
        // Slot -1 is the master bus
        stripWidgets.add(StripWidgets(meterLabel, fader, -1))

        return strip
    }

    private fun createInsertStrip(insertIndex: Int): View {
        // If the repository returns null for this index, an empty placeholder view is added with
        // no StripWidgets entry, so that slot gets no meter updates.
        val insert = AppRepository.getMixerInsert(insertIndex) ?: return View(this)
        val strip = baseStripView(selected = selectedChannelIndex == insertIndex)
        strip.setOnClickListener {
            selectedChannelIndex = insertIndex
            renderChannels()
            renderEffectsPanel()
        }
        // Returning true consumes the long press, so the click listener does not also change the
        // selection.
        strip.setOnLongClickListener {
            showInsertMenu(insertIndex)
            true
        }

        // The number shown is 1-based: index 0 displays "1".
        strip.addView(buildDigitBox((insertIndex + 1).toString(), master = false))
        strip.addView(buildSpacer(8))
        val meterLabel = buildMiniLabel("-inf")
        strip.addView(meterLabel)
        strip.addView(buildSpacer(8))

        // A blank name falls back to the default name built from the same 1-based number.
        strip.addView(
            buildVerticalName(
                insert.name.ifBlank { UiNaming.defaultInsertName(insertIndex + 1) }
            )
        )
        strip.addView(buildSpacer(8))

        val states = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        fun stateButton(label: String, active: Boolean, activeColor: String, inactiveColor: String, click: () -> Unit): View {
            return buildStateButton(label, active, activeColor, inactiveColor, click)
        }

        states.addView(
            stateButton(
                label = "S",
                active = insert.solo,
                activeColor = "#598f62",
                inactiveColor = "#4a4f56"
            ) {
                // Toggles from the insert value captured at render time. This stays current
                // because every toggle triggers renderChannels, which captures the new value.
                AppRepository.setMixerInsertSolo(insertIndex, !insert.solo)
                renderChannels()
            }
        )
        states.addView(buildSpacer(4, horizontal = true))
        states.addView(
            stateButton(
                label = "M",
                active = insert.muted,
                activeColor = "#a05252",
                inactiveColor = "#4a4f56"
            ) {
                AppRepository.setMixerInsertMuted(insertIndex, !insert.muted)
                renderChannels()
            }
        )
        strip.addView(states)
        strip.addView(buildSpacer(8))

        val fader = MixerFaderView(this).apply {
            value = insert.volume
            onValueChanged = {
                AppRepository.setMixerInsertVolume(insertIndex, it)
            }
        }

        strip.addView(
            fader,
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply {
                topMargin = dp(8)
            }
        )
        stripWidgets.add(StripWidgets(meterLabel, fader, insertIndex))

        return strip
    }

    /**
     * Uses the louder of the two channels for the label. Anything at or below 0.001 (about -60 dB)
     * shows "-inf". For example, left 0.5 and right 0.25 give 0.5, and 20·log10(0.5) ≈ -6.02 is
     * shown as "-6".
     */
    private fun refreshMetersOnly() {
        stripWidgets.forEach { widgets ->
            val (left, right) = AppAudioEngine.getMixerMeterLevels(widgets.slotIndex)
            val level = maxOf(left, right)
            widgets.fader.meterLevelLeft = left
            widgets.fader.meterLevelRight = right
            widgets.meterLabel.text = if (level <= 0.001f) "-inf" else formatMeterDb(level)
        }
    }

    private fun formatMeterDb(level: Float): String {
        // Clamping at 0.0001 keeps log10 away from zero and negative input, which puts the floor
        // at -80 dB.
        val db = (20f * kotlin.math.log10(level.coerceAtLeast(0.0001f))).roundToInt()
        return if (db <= -99) "-inf" else db.toString()
    }

    /**
     * Paste is only listed when a chain is on the clipboard, so item positions shift. The click
     * handler therefore matches by label text, not by position.
     */
    private fun showInsertMenu(insertIndex: Int) {
        val hasClipboard = AppRepository.hasMixerEffectChainClipboard()
        val options = buildList {
            add(UiText.get(this@MixerActivity, "rename", "Rename"))
            add(UiText.get(this@MixerActivity, "move_to", "Move to"))
            add(UiText.get(this@MixerActivity, "clone", "Clone"))
            add(UiText.get(this@MixerActivity, "copy_fx_chain", "Copy FX Chain"))
            if (hasClipboard) {
                add(UiText.get(this@MixerActivity, "paste_fx_chain", "Paste FX Chain"))
            }
            add(UiText.get(this@MixerActivity, "delete", "Delete"))
        }
        AlertDialog.Builder(this)
            .setTitle(AppRepository.getMixerInsertName(insertIndex))
            .setItems(options.toTypedArray()) { _, which ->
                when (options[which]) {
                    // Each branch compares against a freshly fetched UiText string for the same
                    // key. If two keys resolved to identical text, the first matching branch would
                    // win.
                    UiText.get(this, "rename", "Rename") ->
                        showRenameInsertDialog(insertIndex)

                    UiText.get(this, "move_to", "Move to") ->
                        showMoveInsertDialog(insertIndex)

                    UiText.get(this, "clone", "Clone") -> {
                        // The value returned by cloneMixerInsert becomes the selection, so the
                        // clone is highlighted.
                        selectedChannelIndex = AppRepository.cloneMixerInsert(insertIndex)
                        renderChannels()
                        renderEffectsPanel()
                    }

                    UiText.get(this, "copy_fx_chain", "Copy FX Chain") ->
                        AppRepository.copyMixerEffectChain(insertIndex)

                    UiText.get(this, "paste_fx_chain", "Paste FX Chain") -> {
                        AppRepository.pasteMixerEffectChain(insertIndex)
                        renderEffectsPanel()
                    }

                    // The selection is only adjusted when the delete reports success. Deleting the
                    // selected insert falls back to the master. Deleting an earlier one shifts the
                    // selection down so it keeps pointing at the same insert, for example selected
                    // 3, delete 1, becomes 2.
                    UiText.get(this, "delete", "Delete") ->
                        if (AppRepository.deleteMixerInsert(insertIndex)) {
                            if (selectedChannelIndex == insertIndex) {
                                selectedChannelIndex = -1
                            } else if (selectedChannelIndex > insertIndex) {
                                selectedChannelIndex -= 1
                            }
                            renderChannels()
                            renderEffectsPanel()
                        }
                }
            }
            .show()
    }

    private fun showRenameInsertDialog(insertIndex: Int) {
        val input = EditText(this).apply {
            // Prefilled with the current name so the user edits it rather than retyping it.
            setText(AppRepository.getMixerInsertName(insertIndex))
        }
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "rename_insert", "Rename Insert"))
            .setView(input)
            .setPositiveButton(UiText.get(this, "ok", "OK")) { _, _ ->
                AppRepository.renameMixerInsert(insertIndex, input.text.toString())
                renderChannels()
                renderEffectsPanel()
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun showMoveInsertDialog(insertIndex: Int) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // The hint shows the 1-based range the user types in.
            hint = "1-${AppRepository.getMixerInsertCount()}"
        }
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "move_to", "Move to"))
            .setView(input)
            .setPositiveButton(UiText.get(this, "ok", "OK")) { _, _ ->
                val target = ((input.text.toString().toIntOrNull() ?: (insertIndex + 1)) - 1)
                    .coerceAtMost(AppRepository.getMixerInsertCount() - 1)
                    .coerceAtLeast(0)
                // The value returned by moveMixerInsert becomes the selection, so the highlight
                // follows the moved insert.
                selectedChannelIndex = AppRepository.moveMixerInsert(insertIndex, target)
                renderChannels()
                renderEffectsPanel()
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun renderEffectsPanel() {
        // Every chain change ends here, so the engine hears the chain as shown.
        refreshLivePatternOutputControls()
        effectsListContainer.removeAllViews()
        // Insert headers use the same 1-based number as the strip's digit box.
        val slotName = if (selectedChannelIndex < 0) {
            UiText.get(this, "master_upper", "MASTER")
        } else {
            "${selectedChannelIndex + 1}: ${AppRepository.getMixerInsertName(selectedChannelIndex)}"
        }

        val header = TextView(this).apply {
            text = "${UiText.get(this@MixerActivity, "effects_chain", "Effects Chain").uppercase()}  •  $slotName"
            setTextColor(Color.parseColor("#f1f4f7"))
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(12), dp(9), dp(12), dp(9))
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#1b2127"), Color.parseColor("#11161a"))
            ).apply {
                setStroke(dp(1), Color.parseColor("#303843"))
            }
        }
        effectsListContainer.addView(header)

        // The master is queried with -1, the same slot convention used for meters and selection.
        val effects = AppRepository.getMixerEffects(selectedChannelIndex)
        if (effects.isEmpty()) {
            effectsListContainer.addView(
                TextView(this).apply {
                    text = UiText.get(this@MixerActivity, "no_effects", "No effects")
                    setTextColor(Color.parseColor("#89939d"))
                    textSize = 13f
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(dp(16), dp(20), dp(16), dp(12))
                }
            )
            // An empty chain shows only the header and this placeholder.
            return
        }

        effects.forEachIndexed { index, effect ->
            effectsListContainer.addView(createEffectItemView(index, effect))
        }
    }

    /**
     * effectIndex is the position in the selected slot's chain. The editor intent and the effect
     * menu both identify the effect by it.
     */
    private fun createEffectItemView(effectIndex: Int, effect: MixerEffectData): View {
        val item = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1c2228"))
                setStroke(dp(1), Color.parseColor("#313943"))
            }
            setPadding(dp(12), dp(10), dp(12), dp(10))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = dp(6)
            }
        }

        item.addView(
            TextView(this).apply {
                // Shows the stored name and category as they are, which for picker-added effects
                // are the English strings written at addMixerEffect.
                text = effect.name
                setTextColor(Color.parseColor("#e9edf1"))
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
            }
        )

        item.addView(
            TextView(this).apply {
                text = effect.category
                setTextColor(Color.parseColor("#8f98a1"))
                textSize = 11f
            }
        )

        item.setOnClickListener {
            // The editor gets the slot and the chain position as extras. The master's -1 is passed
            // through unchanged.
            val intent = Intent(this, EffectEditorActivity::class.java).apply {
                putExtra("slot_index", selectedChannelIndex)
                putExtra("effect_index", effectIndex)
            }
            startActivity(intent)
        }
        item.setOnLongClickListener {
            showEffectMenu(effectIndex)
            true
        }
        return item
    }

    private fun showEffectPickerDialog() {
        // UiText.apply runs on the freshly inflated dialog so its static labels are translated
        // before display.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_mixer_effect_picker, null)
        UiText.apply(dialogView)
        val listEffectTypes = dialogView.findViewById<ListView>(R.id.listEffectTypes)
        val listEffectNames = dialogView.findViewById<ListView>(R.id.listEffectNames)
        val tvStatus = dialogView.findViewById<TextView>(R.id.tvEffectPickerStatus)

        val categoryNames = effectCategories.map { it.displayName(this) }
        val categoryAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, categoryNames)
        val effectAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_activated_1, mutableListOf<String>())

        listEffectTypes.adapter = categoryAdapter
        listEffectNames.adapter = effectAdapter
        listEffectTypes.choiceMode = ListView.CHOICE_MODE_SINGLE
        listEffectNames.choiceMode = ListView.CHOICE_MODE_SINGLE

        // These locals are captured by the list listeners and the OK handler, and they hold the
        // current choice until OK is pressed.
        var currentCategoryIndex = 0
        var currentEffectIndex = 0

        // Switching category refills the effect list, resets the choice to the first effect and
        // checks that row, so the highlight matches currentEffectIndex.
        fun renderEffectsForCategory(index: Int) {
            val cat = effectCategories[index]
            effectAdapter.clear()
            effectAdapter.addAll(cat.displayEffects(this))
            effectAdapter.notifyDataSetChanged()
            currentCategoryIndex = index
            currentEffectIndex = 0
            // Status reads "Category / first effect". A category with no effects leaves the part
            // after the slash empty.
            tvStatus.text = "${cat.displayName(this)} / ${cat.displayEffects(this).firstOrNull().orEmpty()}"
            if (cat.effectKeys.isNotEmpty()) {
                listEffectNames.setItemChecked(0, true)
            }
        }

        // Checks the first category to match the initial currentCategoryIndex of 0.
        listEffectTypes.setItemChecked(0, true)
        renderEffectsForCategory(0)

        listEffectTypes.setOnItemClickListener { _, _, position, _ ->
            renderEffectsForCategory(position)
        }
        listEffectNames.setOnItemClickListener { _, _, position, _ ->
            currentEffectIndex = position
            val cat = effectCategories[currentCategoryIndex]
            // getOrNull keeps an out-of-range position from throwing, leaving the effect part
            // empty.
            tvStatus.text = "${cat.displayName(this)} / ${cat.displayEffects(this).getOrNull(position).orEmpty()}"
        }

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "effect_type_effect", "Effect Type / Effect"))
            .setView(dialogView)
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .setPositiveButton(UiText.get(this, "ok", "OK")) { _, _ ->
                val category = effectCategories[currentCategoryIndex]
                // A category with no effects makes OK a no-op. The dialog closes and nothing is
                // added.
                val effectKey = category.effectKeys.getOrNull(currentEffectIndex)
                    ?: return@setPositiveButton
                // The chosen keys are mapped to fixed English strings for storage, whatever the UI
                // language. Any unlisted key is stored as the raw key.
                val effectNameEn = when (effectKey) {
                    "reverb" -> "Reverb"
                    "early_reflection" -> "Early Reflection"
                    "tape_delay" -> "Tape Delay"
                    "vol_pan" -> "Vol/Pan"
                    else -> effectKey
                }
                val categoryEn = when (category.nameKey) {
                    "room_space" -> "Room/Space"
                    "level" -> "Level"
                    else -> category.nameKey
                }
                // The effect is added to the slot selected when OK is pressed, with -1 meaning the
                // master.
                AppRepository.addMixerEffect(selectedChannelIndex, categoryEn, effectNameEn)
                renderEffectsPanel()
            }
            .show()
    }

    private fun showEffectMenu(index: Int) {
        val options = arrayOf(
            UiText.get(this, "delete", "Delete"),
            UiText.get(this, "move_to", "Move to")
        )
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "effect", "Effect"))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        AppRepository.deleteMixerEffect(selectedChannelIndex, index)
                        renderEffectsPanel()
                    }

                    1 -> {
                        showMoveEffectDialog(index)
                    }
                }
            }
            .show()
    }

    private fun showMoveEffectDialog(index: Int) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "1-${AppRepository.getMixerEffects(selectedChannelIndex).size}"
        }
        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "move_to", "Move to"))
            .setView(input)
            .setPositiveButton(UiText.get(this, "ok", "OK")) { _, _ ->
                val target = ((input.text.toString().toIntOrNull() ?: (index + 1)) - 1)
                    .coerceAtMost(AppRepository.getMixerEffects(selectedChannelIndex).lastIndex)
                    .coerceAtLeast(0)
                AppRepository.moveMixerEffect(selectedChannelIndex, index, target)
                renderEffectsPanel()
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    /**
     * The selected strip gets a lighter gradient. Every strip is a fixed 48 dp wide, fills the
     * row's height and has an 8 dp gap after it.
     */
    private fun baseStripView(selected: Boolean): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                if (selected) {
                    intArrayOf(Color.parseColor("#59626b"), Color.parseColor("#333940"))
                } else {
                    intArrayOf(Color.parseColor("#48515a"), Color.parseColor("#2f353b"))
                }
            ).apply {
                setStroke(dp(1), Color.parseColor("#15181c"))
            }
            setPadding(dp(6), dp(8), dp(6), dp(8))
            layoutParams = LinearLayout.LayoutParams(dp(48), MATCH_PARENT).apply {
                marginEnd = dp(8)
            }
        }
    }

    /**
     * The master's digit is drawn larger, 18 sp against 16 sp for inserts.
     */
    private fun buildDigitBox(text: String, master: Boolean): View {
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#0a0d10"))
                setStroke(dp(1), Color.parseColor("#2a3138"))
            }
            addView(
                TextView(this@MixerActivity).apply {
                    this.text = text
                    setTextColor(Color.parseColor("#00f07f"))
                    textSize = if (master) 18f else 16f
                    gravity = Gravity.CENTER
                    typeface = mixTypeface ?: typeface
                }
            )
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(36))
        }
    }

    /**
     * Rotation is applied only when drawing, so the name is laid out in the narrow strip width and
     * then turned. maxLines = 1 keeps a long name on a single line.
     */
    private fun buildVerticalName(name: String): View {
        return TextView(this).apply {
            text = name
            setTextColor(Color.parseColor("#e7edf2"))
            textSize = 9f
            gravity = Gravity.CENTER
            rotation = -90f
            maxLines = 1
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(88))
        }
    }

    /**
     * Produces a 16 dp square button. The zeroed minimum sizes and padding keep Button's default
     * minimums from enlarging it. The colour strings go through Color.parseColor, which throws on
     * a malformed value.
     */
    private fun buildStateButton(
        label: String,
        active: Boolean,
        activeColor: String,
        inactiveColor: String,
        onClick: () -> Unit
    ): View {
        return Button(this).apply {
            text = label
            textSize = 11f
            isAllCaps = false
            setTextColor(Color.parseColor("#d3d8de"))
            gravity = Gravity.CENTER
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            background = GradientDrawable().apply {
                setColor(
                    Color.parseColor(
                        if (active) activeColor else inactiveColor
                    )
                )
                setStroke(dp(1), Color.parseColor("#26303a"))
            }
            layoutParams = LinearLayout.LayoutParams(dp(16), dp(16))
            setOnClickListener { onClick() }
        }
    }

    private fun buildMiniLabel(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 7f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#c3ccd4"))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#0a140e"))
                setStroke(dp(1), Color.parseColor("#243128"))
            }
            layoutParams = LinearLayout.LayoutParams(dp(24), dp(12))
        }
    }

    /**
     * One dimension is set from sizeDp and the other is 1 px, so the spacer only adds a gap along
     * the parent's axis.
     */
    private fun buildSpacer(sizeDp: Int, horizontal: Boolean = false): View {
        return View(this).apply {
            layoutParams = if (horizontal) {
                LinearLayout.LayoutParams(dp(sizeDp), 1)
            } else {
                LinearLayout.LayoutParams(1, dp(sizeDp))
            }
        }
    }

    /**
     * Converts dp to pixels and rounds. For example, at density 2.75, dp(8) is 22 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).roundToInt()
    }
}
