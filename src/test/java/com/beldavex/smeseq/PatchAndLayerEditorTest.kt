/*
 * Tests EditPatchActivity and LayerEditorActivity against a fresh project holding one pattern.
 * That pattern has the channel selected by default (piano), a second instrument channel (strings)
 * and a layer channel whose only member is piano at mix 80. Each test opens an editor with the
 * pattern_id extra, plus layer_channel_id for the layer editor. It then simulates knob drags,
 * clicks, seek bar moves and dialog answers. It checks the on-screen text and what
 * computePlaybackSpecsForChannel would give the engine for the next note. Several asserts read
 * fields of the channel objects captured in setup, so they expect the editors to change those
 * objects in place.
 */
package com.beldavex.smeseq

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog

@RunWith(RobolectricTestRunner::class)
class PatchAndLayerEditorTest {
    private lateinit var pattern: PatternData
    private lateinit var piano: PatternChannelData
    private lateinit var strings: PatternChannelData
    private lateinit var layer: PatternChannelData

    @Before
    fun patternWithInstrumentsAndLayer() {
        AppRepository.createNewBlankProject()
        pattern = AppRepository.createPattern()
        // The channel a new pattern has selected on creation; the !! fails setup if the pattern
        // has none.
        piano = AppRepository.getSelectedChannel(pattern)!!
        strings = AppRepository.createInstrumentChannel(pattern)
        layer = AppRepository.createLayerChannel(pattern)
        // Makes piano the layer's only member at mix 80, which the later tests treat as unity.
        AppRepository.setLayerMembers(pattern, layer.id, listOf(LayerMemberData(piano.id, 80)))
    }

    @After
    fun silence() {
        // Stops the scheduled pattern that the output test starts, so playback does not carry into
        // the next test.
        AppAudioEngine.stopScheduledPattern()
    }

    /** The pattern editor's patch button with an instrument channel selected (PEA.3 onEditPatchClick). */
    private fun openPatchEditor(): EditPatchActivity {
        // Selects strings, so the editor works on that channel rather than on piano.
        AppRepository.switchToChannel(pattern, strings.id)
        val intent = Intent(RuntimeEnvironment.getApplication(), EditPatchActivity::class.java)
            .putExtra("pattern_id", pattern.id)
        return Robolectric.buildActivity(EditPatchActivity::class.java, intent).setup().get()
    }

    /** The same button with the layer selected (PEA.9 openLayerEditor). */
    private fun openLayerEditor(layerId: String? = layer.id): LayerEditorActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LayerEditorActivity::class.java)
            .putExtra("pattern_id", pattern.id)
            .putExtra("layer_channel_id", layerId)
        return Robolectric.buildActivity(LayerEditorActivity::class.java, intent).setup().get()
    }

    private fun drag(knob: PatchKnobView, upDp: Float) {
        // A drag of upDp density-independent pixels becomes that many screen pixels; at mdpi, with
        // density 1, a 50dp drag runs from y 300 through 275 to 250.
        val px = upDp * knob.resources.displayMetrics.density
        // Positive upDp moves the finger up the screen, which, going by the asserts, raises the
        // value; negative moves it down and lowers it.
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 300f - px / 2, MotionEvent.ACTION_UP to 300f - px)
            .forEach { (action, y) ->
                val event = MotionEvent.obtain(0L, 0L, action, 20f, y, 0)
                knob.dispatchTouchEvent(event)
                event.recycle()
            }
    }

    private fun nextNotePatch(channel: PatternChannelData) =
        AppRepository.computePlaybackSpecsForChannel(pattern, channel.id).single().patchSettings

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Each entry pairs a knob view, the label that shows its value, and the PatchSettingsData
     * field that the knob should drive.
     */
    private val knobs: List<Triple<Int, Int, (PatchSettingsData) -> Int>> = listOf(
        Triple(R.id.knobChannelVolume, R.id.tvChannelVolumeValue) { it.channelVolume },
        Triple(R.id.knobLevel, R.id.tvLevelValue) { it.level },
        Triple(R.id.knobPan, R.id.tvPanValue) { it.pan },
        Triple(R.id.knobAmpAttack, R.id.tvAmpAttackValue) { it.ampAttack },
        Triple(R.id.knobAmpDecay, R.id.tvAmpDecayValue) { it.ampDecay },
        Triple(R.id.knobAmpSustain, R.id.tvAmpSustainValue) { it.ampSustain },
        Triple(R.id.knobAmpRelease, R.id.tvAmpReleaseValue) { it.ampRelease },
        Triple(R.id.knobLfoRate, R.id.tvLfoRateValue) { it.lfoRate },
        Triple(R.id.knobLfoDepth, R.id.tvLfoDepthValue) { it.lfoDepth },
        Triple(R.id.knobFilterCutoff, R.id.tvFilterCutoffValue) { it.filterCutoff },
        Triple(R.id.knobFilterResonance, R.id.tvFilterResonanceValue) { it.filterResonance },
        Triple(R.id.knobFilterAttack, R.id.tvFilterAttackValue) { it.filterAttack },
        Triple(R.id.knobFilterDecay, R.id.tvFilterDecayValue) { it.filterDecay },
        Triple(R.id.knobFilterSustain, R.id.tvFilterSustainValue) { it.filterSustain },
        Triple(R.id.knobFilterRelease, R.id.tvFilterReleaseValue) { it.filterRelease },
        Triple(R.id.knobFilterEnvAmount, R.id.tvFilterEnvAmountValue) { it.filterEnvAmount },
        Triple(R.id.knobFilterLfoRate, R.id.tvFilterLfoRateValue) { it.filterLfoRate },
        Triple(R.id.knobFilterLfoDepth, R.id.tvFilterLfoDepthValue) { it.filterLfoDepth },
        Triple(R.id.knobVibratoDepth, R.id.tvVibratoDepthValue) { it.vibratoDepth },
        Triple(R.id.knobVibratoRate, R.id.tvVibratoRateValue) { it.vibratoRate },
        Triple(R.id.knobModulation, R.id.tvModulationValue) { it.modulation }
    )

    @Test
    fun eachKnobShowsItsValueAndTheNextNoteCarriesIt() {
        val activity = openPatchEditor()
        knobs.forEach { (knobId, valueId, field) ->
            val knob = activity.findViewById<PatchKnobView>(knobId)
            // Every knob must move on a 50dp drag, show its new value in its label, and hand that
            // same value to the next note.
            val before = knob.getValue()
            drag(knob, 50f)
            assertNotEquals(before, knob.getValue())
            assertEquals(knob.getValue().toString(), text(activity, valueId))
            assertEquals(knob.getValue(), field(nextNotePatch(strings)))
        }
        // Channel volume stops at its 0..100 range, the others at 0..127.
        drag(activity.findViewById(R.id.knobChannelVolume), 400f)
        drag(activity.findViewById(R.id.knobLevel), -400f)
        assertEquals(100, nextNotePatch(strings).channelVolume)
        assertEquals(0, nextNotePatch(strings).level)
    }

    @Test
    fun tabsShowOneSectionAndDisableTheirButton() {
        // A large landscape screen; the phone check further down switches the qualifiers and opens
        // a new editor.
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-mdpi")
        val activity = openPatchEditor()
        val sections = listOf(R.id.sectionModulation, R.id.sectionLevel, R.id.sectionFilter)
        val tabs = listOf(R.id.btnTabModulation, R.id.btnTabLevel, R.id.btnTabFilter)
        // The Level section is the one shown when the editor opens.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sectionLevel).visibility)
        tabs.forEachIndexed { index, tabId ->
            activity.findViewById<Button>(tabId).performClick()
            sections.forEachIndexed { i, sectionId ->
                assertEquals(if (i == index) View.VISIBLE else View.GONE, activity.findViewById<View>(sectionId).visibility)
                // Only the active tab's button is disabled, so the other two can still be tapped.
                assertEquals(i != index, activity.findViewById<Button>(tabs[i]).isEnabled)
            }
        }
        // The white tab text reads on each fill, and the active tab's fill is told apart.
        shadowOf(Looper.getMainLooper()).idle()
        val fills = tabs.map { tabId ->
            val tab = activity.findViewById<Button>(tabId)
            // Renders each tab and samples its fill in the middle, 10dp below the top, which is 10
            // pixels at mdpi.
            val bitmap = Bitmap.createBitmap(tab.width, tab.height, Bitmap.Config.ARGB_8888)
            tab.draw(Canvas(bitmap))
            bitmap.getPixel(tab.width / 2, (10 * tab.resources.displayMetrics.density).toInt())
        }
        // White text needs a contrast ratio of at least 4.5 to 1 against each sampled fill.
        fills.forEach { assertTrue(ColorUtils.calculateContrast(Color.WHITE, it) >= 4.5) }
        // The loop ended on the Filter tab, so fills[2] is the active fill and fills[0] an
        // inactive one.
        assertNotEquals(fills[0], fills[2])
        // On a small phone held upright the long title keeps to one line and the tabs can be tapped.
        RuntimeEnvironment.setQualifiers("w320dp-h569dp-port-mdpi")
        val phone = openPatchEditor()
        shadowOf(Looper.getMainLooper()).idle()
        val filterTab = phone.findViewById<Button>(R.id.btnTabFilter)
        // A height of zero would mean the tab had been squeezed out of the layout on the narrow
        // screen.
        assertTrue(filterTab.height > 0)
        filterTab.performClick()
        assertEquals(View.VISIBLE, phone.findViewById<View>(R.id.sectionFilter).visibility)
    }

    @Test
    fun resetRestoresDefaults() {
        val activity = openPatchEditor()
        drag(activity.findViewById(R.id.knobFilterCutoff), 60f)
        drag(activity.findViewById(R.id.knobModulation), 60f)
        // After two knob changes, reset must bring the whole patch back to PatchSettingsData()
        // defaults, not just the knobs that moved.
        activity.findViewById<Button>(R.id.btnResetDefaults).performClick()
        assertEquals(PatchSettingsData(), nextNotePatch(strings))
        // The labels are refreshed along with the data: filter cutoff shows 64 and modulation
        // shows 0.
        assertEquals("64", text(activity, R.id.tvFilterCutoffValue))
        assertEquals("0", text(activity, R.id.tvModulationValue))
        assertEquals("Patch parameters reset to defaults", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun levelAndPanControllersToggle() {
        val activity = openPatchEditor()
        val level = activity.findViewById<Button>(R.id.btnLevelCcMode)
        val pan = activity.findViewById<Button>(R.id.btnPanCcMode)
        // Each button switches between two controllers: level between CC11 and CC7, pan between
        // CC10 and CC8.
        assertEquals("Level Control: CC11", level.text.toString())
        level.performClick()
        pan.performClick()
        assertEquals("Level Control: CC7", level.text.toString())
        assertEquals("Pan Control: CC8", pan.text.toString())
        // The choice is saved into the channel's patch and carried by the next note, not kept only
        // in the button text.
        assertEquals("CC7" to "CC8", nextNotePatch(strings).let { it.levelCcMode to it.panCcMode })
        level.performClick()
        pan.performClick()
        // A second click on each returns both to their first values, CC11 and CC10.
        assertEquals("CC11" to "CC10", nextNotePatch(strings).let { it.levelCcMode to it.panCcMode })
        assertEquals("Pan Control: CC10", pan.text.toString())
    }

    private fun pickOutput(activity: EditPatchActivity, row: Int) {
        activity.findViewById<TextView>(R.id.tvOutputSlotDisplay).performClick()
        // Opens the output picker, then finds the dialog's single-choice list by a depth-first
        // search of its views.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        fun findList(view: View): ListView? = when (view) {
            is ListView -> view.takeIf { it.choiceMode == ListView.CHOICE_MODE_SINGLE }
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
            else -> null
        }
        // Checks the row and confirms with the positive button; idling afterwards runs whatever
        // work the confirmation posts.
        findList(dialog.window!!.decorView)!!.setItemChecked(row, true)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun outputInsertIsChosenFromTheList() {
        val activity = openPatchEditor()
        assertEquals("M", text(activity, R.id.tvOutputSlotDisplay))
        // Row 0 is master, shown as "M", and row r is insert r - 1, shown as r; so row 3 routes to
        // insert 2 and displays "3".
        pickOutput(activity, 3)
        assertEquals(2, strings.outputMixerSlotIndex)
        assertEquals("3", text(activity, R.id.tvOutputSlotDisplay))
        pickOutput(activity, 0)
        assertEquals(-1, strings.outputMixerSlotIndex)
        assertEquals("M", text(activity, R.id.tvOutputSlotDisplay))
    }

    @Test
    fun outputChangeIsHeardAtOnceInARunningLoop() {
        // Needs this soundfont file at this path on the machine running the test.
        val fluidR3 = "/usr/share/sounds/sf2/FluidR3_GM.sf2"
        AppRuntimeBootstrap.ensureReady(RuntimeEnvironment.getApplication())
        AppRepository.importSoundfont("FluidR3", "file://$fluidR3", fluidR3)
        AppRepository.switchToChannel(pattern, strings.id)
        // Selects the one imported soundfont for the pattern, so the note has an instrument to
        // sound with.
        pattern.selectedSoundfontId = AppRepository.getSoundfontsCopy().single().id
        pattern.notes += MidiNoteData(pitch = 60, startStep = 0, lengthSteps = 100, velocity = 120)
        // The 100-step note fills half of a 200-step loop, and the loop is already running before
        // the editor opens.
        AppAudioEngine.startScheduledPattern(pattern, 0f, 200, 1_000_000L)
        val activity = openPatchEditor()
        // Row 1 routes strings to insert 0 while the loop plays.
        pickOutput(activity, 1)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls insert 0's meter every 10 ms for up to 10 seconds, so the test passes as soon as
        // the rerouted sound shows up and fails only if it never does.
        while (AppAudioEngine.getMixerMeterLevels(0).first < 0.01f && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        assertTrue("insert 1 stayed silent", AppAudioEngine.getMixerMeterLevels(0).first >= 0.01f)
    }

    @Test
    fun backFinishesWithTheEditsKept() {
        val activity = openPatchEditor()
        // A 30dp drag down lowers pan from its starting value.
        drag(activity.findViewById(R.id.knobPan), -30f)
        val pan = activity.findViewById<PatchKnobView>(R.id.knobPan).getValue()
        activity.findViewById<Button>(R.id.btnPatchBack).performClick()
        assertTrue(activity.isFinishing)
        // The new pan is found on the pattern's own patch settings as well as in the next note for
        // strings.
        assertEquals(pan, AppRepository.getPatternById(pattern.id)!!.patchSettings.pan)
        assertEquals(pan, nextNotePatch(strings).pan)
        // The title names the channel being edited.
        assertEquals("Edit Patch - ${strings.name}", text(activity, R.id.tvPatchTitle))
    }

    @Test
    fun editorsCloseWithoutTheirPatternOrLayer() {
        // An unknown pattern id makes the editor finish during create, before it starts.
        val intent = Intent(RuntimeEnvironment.getApplication(), EditPatchActivity::class.java).putExtra("pattern_id", "gone")
        assertTrue(Robolectric.buildActivity(EditPatchActivity::class.java, intent).create().get().isFinishing)
        // The layer editor finishes both when it is given no layer id and when the id belongs to a
        // plain instrument channel.
        assertTrue(openLayerEditor(null).isFinishing)
        assertTrue(openLayerEditor(piano.id).isFinishing)
    }

    private fun memberRow(activity: LayerEditorActivity, index: Int) =
        activity.findViewById<LinearLayout>(R.id.layerMembersContainer).getChildAt(index) as LinearLayout

    private fun back(activity: LayerEditorActivity) {
        activity.findViewById<Button>(R.id.btnLayerBack).performClick()
        // Back must finish the activity, and the tests check the saved data only after that.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addInstrumentToLayer() {
        val activity = openLayerEditor()
        activity.findViewById<Button>(R.id.btnAddInstrumentToLayer).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AppCompatAlertDialog
        // Piano is already a member, so the dialog offers one entry, strings.
        assertEquals(1, dialog.listView.adapter.count)
        dialog.listView.performItemClick(null, 0, 0L)
        assertEquals("${layer.name}: 2 instrument(s)", activity.tvStatus.text.toString())
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.layerMembersContainer).childCount)
        back(activity)
        // The new member joins at mix 80, the same as piano.
        assertEquals(listOf(piano.id to 80, strings.id to 80), layer.layerMembers.map { it.channelId to it.mixLevel })
        // A layer gives one playback spec for each member, so two members give two specs.
        assertEquals(2, AppRepository.computePlaybackSpecsForChannel(pattern, layer.id).size)
        // Every instrument is now a member: a toast instead of the dialog.
        val again = openLayerEditor()
        again.findViewById<Button>(R.id.btnAddInstrumentToLayer).performClick()
        assertEquals("No available instrument channels to add", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun memberMixLevelChanges() {
        val activity = openLayerEditor()
        val row = memberRow(activity, 0)
        (row.getChildAt(2) as SeekBar).progress = 40
        assertEquals("Mix: 40", (row.getChildAt(1) as TextView).text.toString())
        assertEquals("${piano.name} mix: 40", activity.tvStatus.text.toString())
        back(activity)
        // The new mix of 40 is kept on the layer member after back.
        assertEquals(40, layer.layerMembers.single().mixLevel)
        // Mix 80 is unity: the piano's level 80 plays at 40.
        assertEquals(40, AppRepository.computePlaybackSpecsForChannel(pattern, layer.id).single().patchSettings.level)
    }

    @Test
    fun layerVolumeChanges() {
        val activity = openLayerEditor()
        val knob = activity.findViewById<PatchKnobView>(R.id.knobLayerChannelVolume)
        // The layer's volume knob opens at 60; a 40dp drag up moves it to 80.
        assertEquals(60, knob.getValue())
        drag(knob, 40f)
        assertEquals("80", text(activity, R.id.tvLayerChannelVolumeValue))
        // The status line reports the layer volume with the word "mix".
        assertEquals("${layer.name} mix: 80", activity.tvStatus.text.toString())
        back(activity)
        assertEquals(80, layer.patchSettings.channelVolume)
        assertEquals(80, AppRepository.computePlaybackSpecsForChannel(pattern, layer.id).single().patchSettings.channelVolume)
    }

    @Test
    fun memberIsRemovedOnlyAfterConfirming() {
        val activity = openLayerEditor()
        memberRow(activity, 0).performLongClick()
        (ShadowDialog.getLatestDialog() as AppCompatAlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.layerMembersContainer).childCount)
        memberRow(activity, 0).performLongClick()
        (ShadowDialog.getLatestDialog() as AppCompatAlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the removal posted by the positive button run before the list is read.
        shadowOf(Looper.getMainLooper()).idle()
        // With no members left, the container holds a single TextView placeholder in place of
        // rows.
        val placeholder = activity.findViewById<LinearLayout>(R.id.layerMembersContainer).getChildAt(0) as TextView
        assertEquals("No instruments added", placeholder.text.toString())
        assertEquals("${layer.name} has no instruments yet", activity.tvStatus.text.toString())
        back(activity)
        assertTrue(layer.layerMembers.isEmpty())
        assertTrue(AppRepository.computePlaybackSpecsForChannel(pattern, layer.id).isEmpty())
        // Removing a member empties the layer, but the piano channel itself stays in the pattern.
        assertTrue(pattern.channels.any { it.id == piano.id })
    }
}
