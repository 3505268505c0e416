/*
 * Edits one layer channel of a pattern: which instrument channels it holds, each member's mix
 * level, and the layer's channel volume. onCreate looks up the pattern and layer from the intent
 * ids and copies the layer's members into workingMembers. It then wires the volume knob and member
 * rows. Edits stay in memory until saveLayerMembers hands the members and volume to AppRepository,
 * which happens on back press and on every onPause. renderMembers rebuilds the member rows from
 * workingMembers after each add or remove, and colors follow the system night mode.
 */
package com.beldavex.smeseq

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class LayerEditorActivity : AppCompatActivity() {

    /**
     * Holds the value returned by preparePatternForEditing; every lookup and volume write on this
     * screen goes through it.
     */
    private lateinit var pattern: PatternData
    private lateinit var layerId: String
    /**
     * Built from fresh LayerMemberData objects, so slider changes and removals touch only this
     * list until saveLayerMembers passes it to setLayerMembers.
     */
    private lateinit var workingMembers: MutableList<LayerMemberData>

    private lateinit var rootLayerEditor: View

    private lateinit var btnBack: Button
    private lateinit var tvTitle: TextView
    internal lateinit var tvStatus: TextView
    private lateinit var btnAddInstrument: Button
    private lateinit var membersContainer: LinearLayout
    private lateinit var knobLayerChannelVolume: PatchKnobView
    private lateinit var tvLayerChannelVolumeValue: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveMode.install(this)
        setContentView(R.layout.activity_layer_editor)
        UiText.apply(findViewById(android.R.id.content))

        val patternId = intent.getStringExtra("pattern_id")
        // orEmpty turns a missing extra into an empty string, which the isBlank check below treats
        // the same as no layer id and closes the screen.
        layerId = intent.getStringExtra("layer_channel_id").orEmpty()

        val loadedPattern = AppRepository.getPatternById(patternId.orEmpty())
        if (loadedPattern == null || layerId.isBlank()) {
            finish()
            return
        }

        pattern = AppRepository.preparePatternForEditing(loadedPattern)

        bindViews()

        // Null when no channel has this id or the matching channel is not a layer; the screen then
        // closes before any member state exists.
        val layerChannel = currentLayer()
        if (layerChannel == null) {
            finish()
            return
        }

        workingMembers = layerChannel.layerMembers
            .map { LayerMemberData(it.channelId, it.mixLevel) }
            .toMutableList()

        tvTitle.text = UiText.format(this, "edit_layer_title", layerChannel.name)
        tvStatus.text = buildStatusText(layerChannel)
        bindLayerPatchToUi(layerChannel)

        // Saves before finishing; onPause runs afterwards as the activity leaves and saves the
        // same state again.
        btnBack.setOnClickListener {
            saveLayerMembers()
            finish()
        }

        btnAddInstrument.setOnClickListener {
            showAddInstrumentDialog()
        }

        applyThemeToLayerEditor()
        renderMembers()
    }

    /**
     * Saving here keeps edits when the user leaves by any route, not only the back button.
     */
    override fun onPause() {
        super.onPause()
        saveLayerMembers()
    }

    private fun bindViews() {
        rootLayerEditor = findViewById(R.id.rootLayerEditor)

        btnBack = findViewById(R.id.btnLayerBack)
        tvTitle = findViewById(R.id.tvLayerTitle)
        tvStatus = findViewById(R.id.tvLayerStatus)
        btnAddInstrument = findViewById(R.id.btnAddInstrumentToLayer)
        membersContainer = findViewById(R.id.layerMembersContainer)

        knobLayerChannelVolume = findViewById(R.id.knobLayerChannelVolume)
        tvLayerChannelVolumeValue = findViewById(R.id.tvLayerChannelVolumeValue)
    }

    /**
     * Both conditions must hold, so an id that points to a plain instrument channel yields null
     * rather than a wrong channel.
     */
    private fun currentLayer(): PatternChannelData? {
        return pattern.channels.firstOrNull { it.id == layerId && it.isLayer() }
    }

    private fun bindLayerPatchToUi(layerChannel: PatternChannelData) {
        val patchSettings = layerChannel.patchSettings

        // The knob works on 0..100 and the stored volume is clamped to fit, so a stored 130 shows
        // as 100 on both the knob and the label.
        knobLayerChannelVolume.setRange(0, 100)
        knobLayerChannelVolume.setDisplayFormatter { value -> value.toString() }
        knobLayerChannelVolume.setValue(patchSettings.channelVolume.coerceIn(0, 100))

        tvLayerChannelVolumeValue.text =
            patchSettings.channelVolume.coerceIn(0, 100).toString()

        // Registered after the initial setValue, so the starting value does not run this listener.
        knobLayerChannelVolume.setOnKnobChangeListener(
            object : PatchKnobView.OnKnobChangeListener {
                override fun onValueChanged(value: Int, fromUser: Boolean) {
                    val safeVolume = value.coerceIn(0, 100)

                    // Every change is written to both the layer channel and the pattern-level
                    // patch settings, keeping the two in step before any save.
                    currentLayer()?.patchSettings?.channelVolume = safeVolume
                    pattern.patchSettings.channelVolume = safeVolume

                    tvLayerChannelVolumeValue.text = safeVolume.toString()

                    // Only user turns rewrite the status line; changes made in code leave the
                    // current message in place.
                    if (fromUser) {
                        tvStatus.text = UiText.format(
                            this@LayerEditorActivity,
                            "mix_changed",
                            layerChannel.name,
                            safeVolume
                        )
                    }
                }
            }
        )
    }

    /**
     * workingMembers.size counts every entry, including members whose channel renderMembers skips
     * for lack of a matching instrument.
     */
    private fun buildStatusText(layerChannel: PatternChannelData): String {
        val memberCount = workingMembers.size
        return if (memberCount == 0) {
            UiText.format(this, "layer_empty", layerChannel.name)
        } else {
            UiText.format(this, "layer_member_count", layerChannel.name, memberCount)
        }
    }

    /**
     * The volume is read back from the knob rather than from patch settings, and it is written
     * before setLayerMembers and the commit. That way the committed editor state carries the
     * current volume along with the members.
     */
    private fun saveLayerMembers() {
        currentLayer()?.patchSettings?.channelVolume =
            knobLayerChannelVolume.getValue().coerceIn(0, 100)

        pattern.patchSettings.channelVolume =
            knobLayerChannelVolume.getValue().coerceIn(0, 100)

        AppRepository.setLayerMembers(pattern, layerId, workingMembers)
        AppRepository.commitPatternEditorStateToSelectedChannel(pattern)
    }

    private fun renderMembers() {
        val instrumentChannels = AppRepository.getInstrumentChannels(pattern)
        // Excludes the layer itself, so a member entry pointing at the layer's own id never gets a
        // row.
        val availableInstruments = instrumentChannels.filter { it.id != layerId }
        val layerChannel = currentLayer() ?: return

        val darkTheme = isDarkThemeActive()

        val primaryTextColor = if (darkTheme) Color.WHITE else Color.BLACK
        val secondaryTextColor = Color.parseColor(if (darkTheme) "#D0D0D0" else "#333333")
        val hintTextColor = Color.parseColor(if (darkTheme) "#A0A0A0" else "#666666")

        // Clearing first lets this method be called again after each add or remove without leaving
        // duplicate rows.
        membersContainer.removeAllViews()

        // With no members, a placeholder row replaces the list and the method returns early after
        // updating the status.
        if (workingMembers.isEmpty()) {
            val empty = TextView(this)
            empty.text = UiText.get(this, "no_instruments_added", "No instruments added")
            empty.textSize = 16f
            empty.setTextColor(secondaryTextColor)
            membersContainer.addView(empty)
            tvStatus.text = buildStatusText(layerChannel)
            return
        }

        workingMembers.forEach { member ->
            val instrument = availableInstruments.find { it.id == member.channelId } ?: return@forEach

            val item = LinearLayout(this)
            item.orientation = LinearLayout.VERTICAL
            item.setPadding(0, 0, 0, 28)
            item.isClickable = true
            item.isFocusable = true

            val name = TextView(this)
            name.text = instrument.name
            name.textSize = 17f
            name.setTextColor(primaryTextColor)

            val mixValue = TextView(this)
            mixValue.text = UiText.format(this, "mix_value", member.mixLevel)
            mixValue.textSize = 14f
            mixValue.setTextColor(secondaryTextColor)

            val removeHint = TextView(this)
            removeHint.text = UiText.get(
                this,
                "remove_from_layer_hint",
                "Long press to remove from this layer only"
            )
            removeHint.textSize = 12f
            removeHint.setTextColor(hintTextColor)

            // Uses the same 0..100 scale as the knob; a stored mix level outside it is clamped
            // only for display until the slider is moved.
            val slider = SeekBar(this)
            slider.max = 100
            slider.progress = member.mixLevel.coerceIn(0, 100)

            slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // member is the object held in workingMembers, so this write is what
                    // saveLayerMembers later stores.
                    member.mixLevel = progress.coerceIn(0, 100)
                    mixValue.text = UiText.format(
                        this@LayerEditorActivity,
                        "mix_value",
                        member.mixLevel
                    )
                    tvStatus.text = UiText.format(
                        this@LayerEditorActivity,
                        "mix_changed",
                        instrument.name,
                        member.mixLevel
                    )
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })

            item.addView(name)
            item.addView(mixValue)
            item.addView(slider)
            item.addView(removeHint)

            // A long press asks for confirmation before anything is removed from the layer's
            // member list.
            item.setOnLongClickListener {
                AlertDialog.Builder(
                    this,
                    androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert
                )
                    .setTitle(UiText.get(this, "remove_instrument", "Remove Instrument"))
                    .setMessage(
                        UiText.format(
                            this,
                            "remove_instrument_message",
                            instrument.name,
                            layerChannel.name
                        )
                    )
                    .setPositiveButton(UiText.get(this, "delete", "Delete")) { _, _ ->
                        workingMembers.removeAll { it.channelId == member.channelId }
                        tvStatus.text = UiText.format(
                            this,
                            "layer_removed",
                            instrument.name,
                            layerChannel.name
                        )
                        // Rebuilds the rows, and at its end renderMembers resets the status to the
                        // member count, replacing the message set just above.
                        renderMembers()
                    }
                    .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
                    .show()
                // Returning true consumes the long press, so no ordinary click follows it.
                true
            }

            membersContainer.addView(item)
        }

        tvStatus.text = buildStatusText(layerChannel)
    }

    private fun showAddInstrumentDialog() {
        val instrumentChannels = AppRepository.getInstrumentChannels(pattern)
        // Offers only instrument channels that are not the layer and not already members. For
        // example, with instruments A, B and C and A already a member, the list shows B and C, and
        // picking index 1 adds C.
        val choices = instrumentChannels
            .filter { it.id != layerId }
            .filter { instrument -> workingMembers.none { it.channelId == instrument.id } }

        if (choices.isEmpty()) {
            Toast.makeText(
                this,
                UiText.get(
                    this,
                    "no_available_instrument_channels",
                    "No available instrument channels to add"
                ),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val names = choices.map { it.name }.toTypedArray()

        AlertDialog.Builder(
            this,
            androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert
        )
            .setTitle(UiText.get(this, "add_channel_for_layer", "Add Channel for Layer"))
            .setItems(names) { _, which ->
                val selected = choices.getOrNull(which) ?: return@setItems

                // New members start at a mix level of 80, which the slider then shows as its
                // progress.
                workingMembers.add(LayerMemberData(selected.id, 80))

                // Falls back to a generic label if the layer can no longer be found.
                val layerName = currentLayer()?.name ?: UiText.get(this, "add_layer", "Add Layer")

                tvStatus.text = UiText.format(
                    this,
                    "layer_added",
                    selected.name,
                    layerName
                )

                // As with removal, the re-render ends by replacing this status with the member
                // count.
                renderMembers()
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun applyThemeToLayerEditor() {
        val darkTheme = isDarkThemeActive()

        // Button text stays white in both themes, while other text switches between white and
        // black.
        val primaryTextColor = if (darkTheme) Color.WHITE else Color.BLACK
        val buttonTextColor = Color.WHITE
        val screenBackgroundColor = if (darkTheme) Color.BLACK else Color.WHITE

        val cardBackgroundColor = Color.parseColor(if (darkTheme) "#1E1E1E" else "#F4F4F4")
        val knobTrackColor = Color.parseColor(if (darkTheme) "#8A8A8A" else "#7A7A7A")
        val knobFillColor = Color.parseColor(if (darkTheme) "#2B2B2B" else "#E4E4E4")
        val knobArcColor = if (darkTheme) Color.WHITE else Color.parseColor("#222222")

        rootLayerEditor.setBackgroundColor(screenBackgroundColor)

        // Order matters: plain text is colored first, with buttons skipped, then buttons are set
        // to white. The knob card pass runs last and overrides both inside knob groups.
        applyTextColorRecursive(rootLayerEditor, primaryTextColor)
        applyButtonTextColorRecursive(rootLayerEditor, buttonTextColor)

        applyKnobCardTheme(
            root = rootLayerEditor,
            cardBackgroundColor = cardBackgroundColor,
            cardTextColor = primaryTextColor
        )

        knobLayerChannelVolume.applyTheme(
            knobFillColor,
            knobTrackColor,
            knobArcColor,
            primaryTextColor
        )
    }

    /**
     * Button is a subclass of TextView, so it is excluded here and handled by
     * applyButtonTextColorRecursive.
     */
    private fun applyTextColorRecursive(view: View, textColor: Int) {
        if (view is TextView && view !is Button) {
            view.setTextColor(textColor)
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyTextColorRecursive(view.getChildAt(i), textColor)
            }
        }
    }

    private fun applyButtonTextColorRecursive(view: View, textColor: Int) {
        if (view is Button) {
            view.setTextColor(textColor)
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyButtonTextColorRecursive(view.getChildAt(i), textColor)
            }
        }
    }

    // Groups that hold a PatchKnobView are styled as cards; their direct text children get the card text color.
    private fun applyKnobCardTheme(
        root: View,
        cardBackgroundColor: Int,
        cardTextColor: Int
    ) {
        // Any group with a knob anywhere below it passes the test, rootLayerEditor included. The
        // card background therefore lands on every group along the path from the root to each
        // knob.
        if (root is ViewGroup) {
            if (containsPatchKnobView(root)) {
                root.setBackgroundColor(cardBackgroundColor)

                for (i in 0 until root.childCount) {
                    val child = root.getChildAt(i)
                    // Direct TextView children, buttons among them, take cardTextColor, overriding
                    // the white button text set earlier. Only non-text children are searched
                    // further.
                    if (child is TextView) {
                        child.setTextColor(cardTextColor)
                    } else {
                        applyKnobCardTheme(
                            root = child,
                            cardBackgroundColor = cardBackgroundColor,
                            cardTextColor = cardTextColor
                        )
                    }
                }
            } else {
                for (i in 0 until root.childCount) {
                    applyKnobCardTheme(
                        root = root.getChildAt(i),
                        cardBackgroundColor = cardBackgroundColor,
                        cardTextColor = cardTextColor
                    )
                }
            }
        }
    }

    /**
     * Depth-first search that returns as soon as the first knob is found.
     */
    private fun containsPatchKnobView(view: View): Boolean {
        if (view is PatchKnobView) return true

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (containsPatchKnobView(view.getChildAt(i))) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Reads the night flag from the current resource configuration, so the colors follow the mode
     * the activity was created or recreated with.
     */
    private fun isDarkThemeActive(): Boolean {
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode == Configuration.UI_MODE_NIGHT_YES
    }

    override fun onResume() {
        super.onResume()
        // Immersive mode is reapplied each time the activity returns to the foreground.
        ImmersiveMode.apply(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Dialogs shown here take window focus, so the mode is reapplied once focus comes back to
        // the activity.
        if (hasFocus) {
            ImmersiveMode.apply(this)
        }
    }
}
