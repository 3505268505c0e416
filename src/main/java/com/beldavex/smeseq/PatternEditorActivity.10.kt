package com.beldavex.smeseq

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class PatternEditorActivity : AppCompatActivity() {
    private lateinit var tvEditorStatus: TextView
    private lateinit var btnInstrument: Button
    private lateinit var btnEditPatch: Button
    internal lateinit var channelDrawerContent: LinearLayout
    private lateinit var tvChannelDrawerTitle: TextView
    private lateinit var tvChannelDrawerHint: TextView
    private lateinit var pianoRollView: PianoRollView
    private lateinit var velocityEditorView: VelocityEditorView

    internal lateinit var pattern: PatternData
    private var currentLength: Int = 64
    internal var currentControllerId: String = ControllerDefinitions.VELOCITY.id

    internal fun refreshPatternEditorAfterChannelChange(statusMessage: String?) {
        // The stored length is clamped to 32..1024 steps before it reaches the piano roll.
        currentLength = pattern.lastNoteLengthSteps.coerceIn(32, 1024)
        pianoRollView.setPattern(pattern)
        pianoRollView.setSnapMode(SnapResolution.fromName(pattern.patternSnapMode))
        pianoRollView.setNoteLengthSteps(currentLength)
        pianoRollView.invalidate()
        velocityEditorView.setPattern(pattern)
        velocityEditorView.setController(currentControllerId)
        updateLengthText()
        updateInstrumentSummary()
        updateChannelButtons()
        renderChannelDrawer()
        syncVelocityEditor()
        syncVelocityEditorGeometry()
        syncFixedPianoRollChromeGeometry()
        // A null message leaves the current status text unchanged.
        statusMessage?.let { tvEditorStatus.text = it }
    }

    private fun updateChannelButtons() {
        if (isLayerSelected()) {
            btnInstrument.text = UiText.get(this, "layer", "Layer")
            btnEditPatch.text = UiText.get(this, "edit_layer", "Edit Layer")
        } else {
            btnInstrument.text = UiText.get(this, "instrument", "Instrument")
            btnEditPatch.text = UiText.get(this, "edit_patch", "Edit Patch")
        }
    }

    /**
     * labels and actions are parallel lists. The dialog's item index picks the action at the same
     * position, so each label must be added together with its action.
     */
    private fun showAddChannelDialog() {
        val labels = mutableListOf<CharSequence>()
        val actions = mutableListOf<() -> Unit>()

        if (AppRepository.hasChannelClipboard()) {
            labels += UiText.get(this, "paste_channel", "Paste...")
            actions += {
                AppRepository.pasteChannelIntoPattern(pattern)?.let {
                    refreshPatternEditorAfterChannelChange(UiText.format(this, "channel_pasted", it.name))
                }
            }
        }

        labels += UiText.get(this, "add_instrument", "Add Instrument")
        actions += {
            val channel = AppRepository.createInstrumentChannel(pattern)
            refreshPatternEditorAfterChannelChange(UiText.format(this, "channel_added", channel.name))
        }

        labels += UiText.get(this, "add_layer", "Add Layer")
        actions += {
            val layer = AppRepository.createLayerChannel(pattern)
            refreshPatternEditorAfterChannelChange(UiText.format(this, "channel_added", layer.name))
        }

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "add_channel", "Add Channel"))
            .setItems(labels.toTypedArray()) { _, which ->
                actions.getOrNull(which)?.invoke()
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    internal fun renderChannelDrawer() {
        // Cleared first, because every call rebuilds all rows and would otherwise duplicate them.
        channelDrawerContent.removeAllViews()
        tvChannelDrawerTitle.text = UiText.get(this, "channel", "Channel")
        tvChannelDrawerHint.text = UiText.get(
            this,
            "channel_drawer_hint",
            "Tap to switch. Long press to open menu. Long press and drag to reorder."
        )
        val channels = AppRepository.getChannelsForUi(pattern)
        val selectedChannelId = pattern.selectedChannelId
        channels.forEachIndexed { index, channel ->
            val row = buildChannelDrawerRow(channel, channel.id == selectedChannelId, channels)
            row.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 8
            }
            attachChannelRowGesture(row, channel.id, index)
            channelDrawerContent.addView(row)
        }
    }

    private fun buildChannelDrawerRow(
        channel: PatternChannelData,
        isSelected: Boolean,
        channels: List<PatternChannelData>
    ): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(14, 14, 14, 14)
            elevation = 0f
            background = GradientDrawable().apply {
                cornerRadius = 18f
                setColor(if (isSelected) Color.parseColor("#D9E7FF") else Color.WHITE)
            }
            addView(TextView(this@PatternEditorActivity).apply {
                text = channel.name
                textSize = 16f
                setTextColor(Color.BLACK)
            })
            addView(TextView(this@PatternEditorActivity).apply {
                text = if (channel.isLayer) {
                    // Members whose channel id is not in the list are dropped. If none remain, "No
                    // channels" is shown.
                    channel.layerMembers.mapNotNull { member ->
                        channels.firstOrNull { it.id == member.channelId }?.let { memberChannel ->
                            UiText.format(
                                this@PatternEditorActivity,
                                "layer_member_inline_mix",
                                memberChannel.name,
                                member.mixLevel
                            )
                        }
                    }.ifEmpty { listOf(UiText.get(this@PatternEditorActivity, "no_channels", "No channels")) }.joinToString(", ")
                } else {
                    "${channel.selectedSoundfontName} / ${channel.selectedBank} / ${channel.selectedPresetName}"
                }
                textSize = 13f
                setTextColor(Color.parseColor("#444444"))
            })
        }
    }

    private fun attachChannelRowGesture(row: View, channelId: String, initialIndex: Int) {
        row.setOnTouchListener(
            ChannelRowGestureListener(
                initialIndex = initialIndex,
                activity = this,
                channelId = channelId
            )
        )
    }

    /**
     * Returns the index a dragged row would drop at. It counts the other rows whose midpoint lies
     * above the dragged row's current centre. When dragging down, the centre is pushed 18% of the
     * row height further down, so a row is passed a little earlier. Example: top 0, translationY
     * 150, height 100, dragging down gives a pivot of 0 + 150 + 50 + 18 = 218.
     */
    internal fun computeChannelTargetIndex(draggedView: View, dragDeltaY: Float): Int {
        val childCount = channelDrawerContent.childCount
        // With zero or one row there is nowhere to move, so the target is 0.
        if (childCount <= 1) return 0
        val movingPivotY = draggedView.top + draggedView.translationY + (draggedView.height / 2f) +
            if (dragDeltaY > 0f) draggedView.height * 0.18f else 0f
        var targetIndex = 0
        for (index in 0 until childCount) {
            val child = channelDrawerContent.getChildAt(index)
            if (child === draggedView) continue
            val childMid = child.top + (child.height / 2f)
            if (movingPivotY > childMid) {
                targetIndex += 1
            }
        }
        // Clamped so the result is always a valid child position, even if the pivot lies past
        // every row.
        return targetIndex.coerceIn(0, childCount - 1)
    }

    /**
     * Slides the rows between the dragged index and the target by one slot, opposite to the drag,
     * to open a gap. All other rows return to 0.
     */
    internal fun animateChannelDrawerReorder(draggedView: View, draggedIndex: Int, targetIndex: Int) {
        // -1 means there is no dragged index, so nothing is animated.
        if (draggedIndex == -1) return
        // One slot is the row height plus its bottom margin. Example: a 100px row with the 8px
        // margin set in renderChannelDrawer moves 108px.
        val moveDistance = draggedView.height + ((draggedView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
        val childCount = channelDrawerContent.childCount
        for (index in 0 until childCount) {
            val child = channelDrawerContent.getChildAt(index)
            if (child === draggedView) continue
            val translation = when {
                // Dragging down: rows after the dragged one, up to and including the target, shift
                // up.
                targetIndex > draggedIndex && index in (draggedIndex + 1)..targetIndex -> -moveDistance.toFloat()
                // Dragging up: rows from the target up to just before the dragged one shift down.
                targetIndex < draggedIndex && index in targetIndex until draggedIndex -> moveDistance.toFloat()
                else -> 0f
            }
            // Cancelled first so a running slide from an earlier target does not fight the new
            // one.
            child.animate().cancel()
            child.animate().translationY(translation).setDuration(120L).start()
        }
    }

    internal fun clearChannelDrawerAnimations(activeView: View? = null) {
        for (index in 0 until channelDrawerContent.childCount) {
            val child = channelDrawerContent.getChildAt(index)
            child.animate().cancel()
            child.animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(120L).start()
            child.elevation = 0f
        }
        // The active view is reset separately as well, so it also settles when it is not a drawer
        // child.
        activeView?.let {
            it.animate().cancel()
            it.animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(120L).start()
        }
    }

    internal fun showChannelActionDialog(channelId: String) {
        // An unknown id closes nothing and shows no dialog.
        val channel = pattern.channels.firstOrNull { it.id == channelId } ?: return
        val items = arrayOf(
            UiText.get(this, "copy", "Copy"),
            UiText.get(this, "rename", "Rename"),
            UiText.get(this, "delete", "Delete")
        )
        AlertDialog.Builder(this)
            .setTitle(channel.name)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        AppRepository.copyChannelToClipboard(pattern, channelId)
                        tvEditorStatus.text = UiText.get(this, "channel_copied", "Channel copied")
                    }
                    1 -> showRenameChannelDialog(channelId)
                    2 -> confirmDeleteChannel(channelId)
                }
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

}
