package com.beldavex.smeseq

import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class PatternEditorActivity : AppCompatActivity() {

    private lateinit var pianoRollView: PianoRollView
    private lateinit var velocityEditorView: VelocityEditorView
    private lateinit var tvEditorStatus: TextView

    private lateinit var btnVelModeFree: Button
    private lateinit var btnVelModeLine: Button
    private lateinit var btnVelModeLineCurve2: Button
    private lateinit var btnVelModeCurve: Button
    private lateinit var btnVelModeSquare: Button

    private var selectionPopupWindow: PopupWindow? = null

    private var currentLength = 64
    private var noteSelectionToolbarVisible = false
    private var controllerSelectionToolbarVisible = false
    private var noteSelectionHasPaste = false
    private var controllerSelectionHasPaste = false
    private var controllerModeActive = false
    internal lateinit var pattern: PatternData
    internal var currentControllerId: String = ControllerDefinitions.VELOCITY.id

    private fun showPatternMidiImportOptions(parsed: MidiImportManager.ParsedMidiFile) {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 8)
        }

        val sourceGroup = RadioGroup(this).apply { orientation = RadioGroup.VERTICAL }
        val allTracks = RadioButton(this).apply {
            text = UiText.get(this@PatternEditorActivity, "all_tracks", "All Tracks")
            isChecked = true
        }
        sourceGroup.addView(allTracks)
        // Row order follows parsed.trackInfos, so a row's position in trackRows is the track index
        // passed to the import.
        val trackRows = parsed.trackInfos.map { track ->
            RadioButton(this).also { rb ->
                rb.text = track.displayName
                sourceGroup.addView(rb)
            }
        }

        val allChannels = CheckBox(this).apply {
            text = UiText.get(this@PatternEditorActivity, "all_midi_channels", "All MIDI Channels")
            isChecked = true
        }
        // Channels are 0-based (0..15) in the selection set; only the label adds 1.
        val channelChecks = (0..15).map { ch ->
            CheckBox(this).apply {
                text = "Channel ${ch + 1}"
                // These start disabled because All MIDI Channels starts checked. The listener
                // below re-enables them when it is unchecked.
                isEnabled = false
            }
        }
        allChannels.setOnCheckedChangeListener { _, checked ->
            channelChecks.forEach { it.isEnabled = !checked }
        }

        root.addView(sourceGroup)
        root.addView(allChannels)
        channelChecks.forEach(root::addView)

        AlertDialog.Builder(this)
            .setTitle(UiText.get(this, "import_midi", "Import MIDI"))
            .setView(root)
            .setPositiveButton(UiText.get(this, "ok", "OK")) { _, _ ->
                val selectedTrackIndex = if (allTracks.isChecked) null else trackRows.indexOfFirst { it.isChecked }.takeIf { it >= 0 }
                val channels = channelChecks.mapIndexedNotNull { index, check -> if (check.isChecked) index else null }.toSet()
                val selection = MidiImportManager.ImportSelection(
                    allTracks.isChecked,
                    selectedTrackIndex,
                    allChannels.isChecked || channels.isEmpty(),
                    channels
                )
                val result = MidiImportManager.importIntoRepository(parsed, selection, pattern, false, true)
                // The imported pattern replaces the edited one, so the length and the refresh
                // below must read the new value.
                pattern = AppRepository.preparePatternForEditing(result.targetPattern)
                // Clamp the visible length to 32..1024 steps. For example, a last note ending at
                // step 8 gives 32, and one at step 2000 gives 1024.
                currentLength = pattern.lastNoteLengthSteps.coerceIn(32, 1024)
                refreshPatternEditorAfterChannelChange("Imported MIDI: ${result.createdChannelCount} channel(s), ${result.importedNoteCount} note(s)")
                updateBpmText()
                updatePatternSnapButton()
            }
            .setNegativeButton(UiText.get(this, "cancel", "Cancel"), null)
            .show()
    }

    private fun setVelocityMode(requestedMode: VelocityEditorView.EditMode) {
        // Curve variants are only available for pitch bend. For any other controller they are
        // replaced by LINE, so the editor never holds a curve mode the buttons cannot show.
        val mode = if (!isPitchBendControllerSelected() &&
            (requestedMode == VelocityEditorView.EditMode.LINE_CURVE_1 || requestedMode == VelocityEditorView.EditMode.LINE_CURVE_2)
        ) {
            VelocityEditorView.EditMode.LINE
        } else {
            requestedMode
        }

        velocityEditorView.editMode = mode
        updateVelocityModeButtons()

        val label = when (mode) {
            VelocityEditorView.EditMode.FREE -> "Free"
            VelocityEditorView.EditMode.LINE -> "Line"
            VelocityEditorView.EditMode.LINE_CURVE_1 -> "Line - Curve 1"
            VelocityEditorView.EditMode.LINE_CURVE_2 -> "Line - Curve 2"
            VelocityEditorView.EditMode.CURVE -> "Curve"
            VelocityEditorView.EditMode.SQUARE -> "Square"
        }
        // The status reports the mode actually applied, which can differ from requestedMode after
        // the fallback above.
        tvEditorStatus.text = "${ControllerDefinitions.byId(currentControllerId).displayName} mode: $label"
    }

    private fun updateVelocityModeButtons() {
        refreshControllerModeButtonsForCurrentController()
        val mode = velocityEditorView.editMode
        btnVelModeFree.isEnabled = mode != VelocityEditorView.EditMode.FREE
        // For pitch bend the Line button stands for LINE_CURVE_1, so that is the mode that
        // disables it.
        val lineMode = if (isPitchBendControllerSelected()) VelocityEditorView.EditMode.LINE_CURVE_1 else VelocityEditorView.EditMode.LINE
        btnVelModeLine.isEnabled = mode != lineMode
        btnVelModeLineCurve2.isEnabled = mode != VelocityEditorView.EditMode.LINE_CURVE_2
        btnVelModeCurve.isEnabled = mode != VelocityEditorView.EditMode.CURVE
        btnVelModeSquare.isEnabled = mode != VelocityEditorView.EditMode.SQUARE
    }

    private fun isPitchBendControllerSelected(): Boolean = ControllerDefinitions.byId(currentControllerId).isPitchBend

    private fun refreshControllerModeButtonsForCurrentController() {
        val pitchBend = isPitchBendControllerSelected()
        if (pitchBend) {
            btnVelModeLine.text = "Line - Curve 1"
            btnVelModeLineCurve2.visibility = View.VISIBLE
            btnVelModeLineCurve2.text = "Line - Curve 2"
        } else {
            btnVelModeLine.text = "Line"
            btnVelModeLineCurve2.visibility = View.GONE
        }
    }

    private fun syncVelocityEditor() {
        velocityEditorView.pattern = pattern
        velocityEditorView.setController(currentControllerId)
        velocityEditorView.setVisibleSteps(pattern.visibleBars * 1024)
        velocityEditorView.refreshFromPattern()
        syncVelocityEditorGeometry()
    }

    private fun syncVelocityEditorGeometry() {
        velocityEditorView.syncFromPianoRollGeometry(
            pianoRollView.leftLabelWidthPx,
            pianoRollView.headerHeightPx,
            pianoRollView.stepWidthPx,
            pianoRollView.rowHeightPx,
            pianoRollView.totalPitchRows
        )
    }

    private fun updateNoteSelectionToolbar(visible: Boolean, hasPaste: Boolean) {
        noteSelectionToolbarVisible = false
        noteSelectionHasPaste = hasPaste
        renderToolbarState()
        // Only the editor currently in focus (piano roll or controller lane) may own the popup. An
        // update from the other editor changes state but not the popup.
        if (!controllerModeActive) {
            if (visible) {
                showPatternSelectionPopup(pianoRollView, pianoRollView.getActionMenuAnchorRect(), hasPaste, isControllerMode = false)
            } else {
                dismissSelectionPopup()
            }
        }
    }

    private fun updateControllerSelectionToolbar(visible: Boolean, hasPaste: Boolean) {
        controllerSelectionToolbarVisible = false
        controllerSelectionHasPaste = hasPaste
        renderToolbarState()
        if (controllerModeActive) {
            if (visible) {
                showPatternSelectionPopup(velocityEditorView, velocityEditorView.getActionMenuAnchorRect(), hasPaste, isControllerMode = true)
            } else {
                dismissSelectionPopup()
            }
        }
    }

    private fun dismissSelectionPopup() {
        selectionPopupWindow?.dismiss()
        selectionPopupWindow = null
    }

    private fun showPatternSelectionPopup(
        anchorView: View,
        anchorRect: RectF?,
        hasPaste: Boolean,
        isControllerMode: Boolean
    ) {
        // Without an anchor rectangle there is nothing to point at, so any open popup is closed
        // instead.
        if (anchorRect == null) {
            dismissSelectionPopup()
            return
        }

        val density = resources.displayMetrics.density
        val toolbar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            val horizontalPadding = (18f * density).toInt()
            val verticalPadding = (10f * density).toInt()
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            background = GradientDrawable().apply {
                cornerRadius = 16f * density
                setColor(Color.BLACK)
            }
        }

        if (isControllerMode) {
            // Copy must run before delete, or there would be nothing left to copy.
            toolbar.addAction("Cut", enabled = true) { copyActiveSelection(); deleteActiveSelection() }
            toolbar.addSeparator()
            toolbar.addAction("Copy", enabled = true) { copyActiveSelection() }
            toolbar.addSeparator()
            toolbar.addAction("Delete", enabled = true) { deleteActiveSelection() }
            toolbar.addSeparator()
            toolbar.addAction("Paste", enabled = hasPaste) { pasteActiveSelection() }
        } else {
            toolbar.addAction("Cut", enabled = true) { pianoRollView.cutSelectedNotes() }
            toolbar.addSeparator()
            toolbar.addAction("Copy", enabled = true) { pianoRollView.copySelectedNotes() }
            toolbar.addSeparator()
            toolbar.addAction("Delete", enabled = true) { pianoRollView.deleteSelectedNotes() }
            toolbar.addSeparator()
            toolbar.addAction("Paste", enabled = hasPaste) { pianoRollView.pasteClipboard() }
        }

        // Centre the popup above the selection, keeping it inside the content view's top-left edge.
        toolbar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val rootLocation = IntArray(2)
        findViewById<View>(android.R.id.content).getLocationOnScreen(rootLocation)
        val anchorLocation = IntArray(2)
        anchorView.getLocationOnScreen(anchorLocation)
        val anchorCenterX = anchorLocation[0] + anchorRect.centerX()
        // For example, an anchor at screen x 100 with a rect centre of 50 and a toolbar 200 px
        // wide gives 150 - 100 = 50. That is then raised to at least the content left edge plus 4
        // dp.
        val x = (anchorCenterX - (toolbar.measuredWidth / 2f)).toInt()
            .coerceAtLeast(rootLocation[0] + (4f * density).toInt())
        // Leave a 12 dp gap between the toolbar bottom and the selection top. When there is no
        // room above, the clamp below pins it 4 dp under the content top.
        val aboveY = anchorLocation[1] + anchorRect.top - toolbar.measuredHeight - (12f * density)
        val y = maxOf(
            rootLocation[1] + (4f * density).toInt(),
            aboveY.toInt()
        )

        // Close any earlier popup first, so at most one toolbar is ever showing.
        dismissSelectionPopup()
        // With focusable false, the popup does not take focus away from the editor views
        // underneath.
        selectionPopupWindow = PopupWindow(toolbar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            // Unclipped, the window is placed at exactly the computed screen coordinates instead
            // of being clipped to the screen bounds.
            isClippingEnabled = false
            showAtLocation(findViewById<View>(android.R.id.content), Gravity.NO_GRAVITY, x, y)
        }
    }

}
