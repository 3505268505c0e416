package com.beldavex.smeseq

import android.content.DialogInterface
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class PatternEditorActivity : AppCompatActivity() {

    private lateinit var mainContentHorizontalScroll: ObservableHorizontalScrollView
    private lateinit var mainContentVerticalScroll: ObservableScrollView
    private lateinit var fixedHeaderHorizontalScroll: ObservableHorizontalScrollView
    private lateinit var fixedPitchVerticalScroll: ObservableScrollView
    private var syncingHorizontalScroll = false
    private var syncingVerticalScroll = false
    private var initialScrollRestored = false

    private lateinit var pattern: PatternData
    private lateinit var pianoRollView: PianoRollView
    private lateinit var tvEditorStatus: TextView
    private lateinit var btnControllerSelect: Button
    private lateinit var velocityEditorView: VelocityEditorView

    private var controllerModeActive = false
    private var currentControllerId: String = ControllerDefinitions.VELOCITY.id

    private fun saveCurrentPianoRollZoomState() {
        // Does nothing until the pattern has been assigned.
        if (!::pattern.isInitialized) return
        pattern.pianoRollStepWidthPx = pianoRollView.stepWidthPx
        pattern.pianoRollRowHeightPx = pianoRollView.rowHeightPx
    }

    private fun saveCurrentPianoRollViewState() {
        if (!::pattern.isInitialized) return
        pattern.pianoRollScrollX = mainContentHorizontalScroll.scrollX
        pattern.pianoRollScrollY = mainContentVerticalScroll.scrollY
        saveCurrentPianoRollZoomState()
    }

    private fun restoreOrInitPianoRollScrollPosition() {
        pianoRollView.setZoomState(
            pattern.pianoRollStepWidthPx,
            pattern.pianoRollRowHeightPx
        )

        // An unsaved horizontal position starts at 0; an unsaved vertical one uses
        // defaultInitialScrollY().
        val scrollX = pattern.pianoRollScrollX ?: 0
        val scrollY = pattern.pianoRollScrollY ?: defaultInitialScrollY()

        // Both horizontal views are moved together under the flag; it must be cleared afterwards
        // or later user scrolls would not be synced.
        syncingHorizontalScroll = true
        mainContentHorizontalScroll.scrollTo(scrollX, 0)
        fixedHeaderHorizontalScroll.scrollTo(scrollX, 0)
        syncingHorizontalScroll = false

        syncingVerticalScroll = true
        mainContentVerticalScroll.scrollTo(0, scrollY)
        fixedPitchVerticalScroll.scrollTo(0, scrollY)
        syncingVerticalScroll = false

        // The resolved positions are written back so the pattern holds concrete values even on
        // first open.
        pattern.pianoRollScrollX = scrollX
        pattern.pianoRollScrollY = scrollY
        syncControllerOverlayGeometry(scrollY)
        initialScrollRestored = true
    }

    /**
     * Returns the distance actually scrolled, which can be less than deltaPx or zero. Example:
     * child 2000 px tall in an 800 px viewport gives maxScroll 1200; from 1150 a delta of +100 is
     * clamped to 1200 and 50 is returned.
     */
    private fun scrollPianoRollVerticallyBy(deltaPx: Int): Int {
        val child = mainContentVerticalScroll.getChildAt(0) ?: return 0
        // Content shorter than the viewport gives maxScroll 0, so every target clamps to 0.
        val maxScroll = (child.height - mainContentVerticalScroll.height).coerceAtLeast(0)
        val current = mainContentVerticalScroll.scrollY
        val target = (current + deltaPx).coerceIn(0, maxScroll)
        if (target == current) return 0

        // The flag stays raised only for the paired scrollTo calls, so scroll callbacks they
        // trigger can be told apart from user scrolls.
        syncingVerticalScroll = true
        mainContentVerticalScroll.scrollTo(0, target)
        fixedPitchVerticalScroll.scrollTo(0, target)
        syncingVerticalScroll = false
        pattern.pianoRollScrollY = target
        syncControllerOverlayAnchor(scrollY = target)
        return target - current
    }

    private fun enterControllerMode() {
        pianoRollView.clearActionMode()
        controllerModeActive = true
        updateNoteSelectionToolbar(visible = false, hasPaste = false)
        syncVelocityEditor()
        syncVelocityEditorGeometry()
        syncControllerOverlayGeometry()
        renderToolbarState()
        tvEditorStatus.text = "${ControllerDefinitions.byId(currentControllerId).displayName} controller mode"
    }

    private fun closeControllerMode() {
        velocityEditorView.clearControllerActionMode()
        controllerModeActive = false
        updateControllerSelectionToolbar(visible = false, hasPaste = false)
        // Leaving controller mode anchors the overlay at scrollY 0.
        syncControllerOverlayAnchor(scrollY = 0)
        renderToolbarState()
        tvEditorStatus.text = "Controller mode closed"
    }

    private fun showControllerPickerDialog() {
        val themeMode = ThemeManager.resolveEffectiveThemeMode(this)
        val isDarkTheme = themeMode == ThemeManager.ThemeMode.DARK

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 12)
            setBackgroundColor(if (isDarkTheme) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }

        // Keep the Balance (CC8) entry directly after Volume (CC7).
        val displayedControllers = ControllerDefinitions.ALL.toMutableList().apply {
            val volumeIndex = indexOfFirst { definition ->
                definition.displayName.contains("Volume", ignoreCase = true) &&
                    (definition.displayName.contains("CC7", ignoreCase = true) ||
                        definition.displayName.contains("CC 7", ignoreCase = true))
            }
            val panIndex = indexOfFirst { definition ->
                definition.displayName.contains("Balance", ignoreCase = true) &&
                    (definition.displayName.contains("CC8", ignoreCase = true) ||
                        definition.displayName.contains("CC 8", ignoreCase = true))
            }
            // Moves the Balance entry only when both entries are found and it is not already right
            // after Volume.
            if (volumeIndex >= 0 && panIndex >= 0 && panIndex != volumeIndex + 1) {
                val panDefinition = removeAt(panIndex)
                // Volume is looked up again because removing Balance shifts it down by one when
                // Balance came first. Example: Balance at 2 and Volume at 5 leaves Volume at 4, so
                // Balance is reinserted at 5.
                val newVolumeIndex = indexOfFirst { definition ->
                    definition.displayName.contains("Volume", ignoreCase = true) &&
                        (definition.displayName.contains("CC7", ignoreCase = true) ||
                            definition.displayName.contains("CC 7", ignoreCase = true))
                }
                add((newVolumeIndex + 1).coerceAtLeast(0).coerceAtMost(size), panDefinition)
            }
        }

        val listView = ListView(this).apply {
            choiceMode = ListView.CHOICE_MODE_SINGLE
            setBackgroundColor(if (isDarkTheme) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            divider = null
        }

        // A controller id missing from the list falls back to the first entry.
        val selectedIndex = displayedControllers.indexOfFirst { it.id == currentControllerId }.let { if (it >= 0) it else 0 }
        listView.adapter = object : BaseAdapter() {
            override fun getCount(): Int = displayedControllers.size

            override fun getItem(position: Int): Any = displayedControllers[position]

            override fun getItemId(position: Int): Long = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Reuses the recycled row when it is a TextView, otherwise creates a new one.
                val row = convertView as? TextView ?: TextView(this@PatternEditorActivity)
                row.text = displayedControllers[position].displayName
                row.setPadding(24, 24, 24, 24)
                row.setTextColor(if (isDarkTheme) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
                return row
            }
        }
        listView.setItemChecked(selectedIndex, true)

        container.addView(
            listView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (220 * resources.displayMetrics.density).toInt()
            )
        )

        // The dialog is created before the click listener is set so the listener can dismiss it.
        val dialog = AlertDialog.Builder(
            this,
            if (isDarkTheme) {
                androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert
            } else {
                androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert
            }
        )
            .setTitle(UiText.get(this, "controller_edit_mode", "Controller Edit Mode"))
            .setView(container)
            .setNegativeButton(UiText.get(this, "close", "Close"), null)
            .create()

        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val definition = displayedControllers[position]
            currentControllerId = definition.id
            btnControllerSelect.text = definition.displayName
            velocityEditorView.clearControllerActionMode()
            updateControllerSelectionToolbar(visible = false, hasPaste = false)
            velocityEditorView.setController(currentControllerId)
            // Pitch bend uses curve line modes; other controllers use the straight line mode.
            val editMode = velocityEditorView.editMode
            // Switches the edit mode only when the current mode does not suit the selected
            // controller; other modes are kept.
            if (isPitchBendControllerSelected() && editMode == VelocityEditorView.EditMode.LINE) {
                velocityEditorView.editMode = VelocityEditorView.EditMode.LINE_CURVE_1
            } else if (!isPitchBendControllerSelected() &&
                listOf(VelocityEditorView.EditMode.LINE_CURVE_1, VelocityEditorView.EditMode.LINE_CURVE_2).contains(editMode)
            ) {
                velocityEditorView.editMode = VelocityEditorView.EditMode.LINE
            }
            refreshControllerModeButtonsForCurrentController()
            velocityEditorView.refreshFromPattern()
            tvEditorStatus.text = "${definition.displayName} selected"
            (listView.adapter as BaseAdapter).notifyDataSetChanged()
            dialog.dismiss()
        }

        // Window background and button colour are applied once the dialog is shown.
        dialog.setOnShowListener {
            dialog.window?.decorView?.setBackgroundColor(if (isDarkTheme) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                ?.setTextColor(if (isDarkTheme) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
        }

        dialog.show()
    }

    private fun handlePatternMidiImportPicked(uri: Uri) {
        // Falls back to a fixed name when the query returns no cursor or no row.
        val fileName = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: "Imported MIDI.mid"

        // Any parse failure is reported in a toast and the import stops without showing options.
        val parsed = runCatching {
            MidiImportManager.parse(this, uri, fileName)
        }.getOrElse { error ->
            Toast.makeText(this, "Failed to read MIDI: ${error.message}", Toast.LENGTH_LONG).show()
            return
        }

        showPatternMidiImportOptions(parsed)
    }

}
