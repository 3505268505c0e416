/*
 * Robolectric tests that drive PatternEditorActivity with simulated touches, clicks and dialog
 * answers, then check the pattern, channel and project data held in AppRepository. Before each
 * test a new blank project is created and the editor is opened on its first pattern; after each
 * test scheduled pattern playback is stopped. The helpers turn steps and pitches into piano-roll
 * pixel coordinates and dispatch touch sequences. They run the paused main looper after each
 * gesture so posted work, dialogs and popups exist before the next assertion. They also find popup
 * and dialog views by walking view trees.
 */
package com.beldavex.smeseq

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import javax.sound.midi.MidiEvent
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence
import javax.sound.midi.ShortMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PatternEditorActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so it re-reads the repository on every access and always follows the project
     * created in open().
     */
    private val pattern get() = AppRepository.patterns.first()
    private lateinit var editor: PatternEditorActivity
    private lateinit var roll: PianoRollView

    @Before
    fun open() {
        // A new blank project for every test, so notes, channels and lanes left by an earlier test
        // do not leak into the next one.
        AppRepository.createNewBlankProject()
        val intent = Intent(context, PatternEditorActivity::class.java).putExtra("pattern_id", pattern.id)
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and findViewById works right away.
        editor = Robolectric.buildActivity(PatternEditorActivity::class.java, intent).setup().get()
        roll = editor.findViewById(R.id.pianoRollView)
    }

    @After
    fun stop() = AppAudioEngine.stopScheduledPattern()

    /**
     * Advances the main looper's clock by ms and runs the tasks that come due; with the default 0
     * only already-due tasks run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The 2 px nudge keeps the point inside the step's cell rather than on its left edge; step 0
     * maps to leftLabelWidthPx + 2.
     */
    private fun x(step: Int) = roll.leftLabelWidthPx + step * roll.stepWidthPx + 2f
    /**
     * The vertical centre of the pitch's row.
     */
    private fun y(pitch: Int) = roll.getPitchContentOffsetPx(pitch) + roll.rowHeightPx / 2f
    /**
     * Every event carries time 0, so the length of a hold comes only from idling the looper
     * between events.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0))
    private fun <T : View> v(id: Int): T = editor.findViewById(id)
    /**
     * Idling after the click lets dialogs or screens opened by the handler appear before the next
     * step.
     */
    private fun click(id: Int) = v<View>(id).performClick().also { idle() }
    private fun status() = v<TextView>(R.id.tvEditorStatus).text.toString()
    private fun channel() = AppRepository.getSelectedChannel(pattern)!!

    private fun tap(view: View, x: Float, y: Float) {
        // No idle between down and up, so the view sees a tap and never a long press.
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
        idle()
    }

    // A long press first when hold is set.
    private fun drag(view: View, x1: Float, y1: Float, x2: Float, y2: Float, hold: Boolean = false) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1)
        if (hold) idle(1500)
        // A midpoint move before the final move makes the gesture a real drag; with hold, the 1500
        // ms wait falls before any movement.
        touch(view, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2)
        touch(view, MotionEvent.ACTION_MOVE, x2, y2)
        touch(view, MotionEvent.ACTION_UP, x2, y2)
        idle()
    }

    /**
     * Popups are separate window-manager roots, so this looks past the activity's decor view. A
     * root counts as the selection popup when it holds a TextView labelled "Cut", and that view's
     * parent is returned as the row of actions.
     */
    private fun popupActions() = Shadow.extract<ShadowWindowManagerImpl>(editor.windowManager).views
        .filter { it.isAttachedToWindow && it !== editor.window.decorView }
        .mapNotNull { root -> find(root, TextView::class.java) { it.text == "Cut" }?.parent as? ViewGroup }

    private fun popupShows() = popupActions().isNotEmpty()

    /**
     * Taps an action of the selection popup that floats over the editor.
     */
    private fun popup(label: String) {
        // Uses the most recently added popup; the !! makes the test fail if it has no action with
        // that label.
        popupActions().last().let { actions -> find(actions, TextView::class.java) { it.text == label }!!.performClick() }
        idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks the item at that position of the latest AlertDialog's list.
     */
    private fun pick(item: Int) = dialog().listView.performItemClick(null, item, item.toLong()).also { idle() }
    private fun answer(text: String? = null) {
        // Text goes into the first EditText found in the dialog before the positive button is
        // pressed.
        text?.let { find(dialog().window!!.decorView, EditText::class.java)!!.setText(it) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Depth-first search in child index order, checking a view before its children; it returns the
     * first match or null.
     */
    private fun <T : View> find(view: View, type: Class<T>, test: (T) -> Boolean = { true }): T? = when {
        type.isInstance(view) && test(type.cast(view)!!) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type, test) }
        else -> null
    }

    private fun pickController(name: String) {
        val list = find(dialog().window!!.decorView, ListView::class.java)!!
        // The adapter items are ControllerLaneDefinition; first throws if no lane has that display
        // name.
        val index = (0 until list.adapter.count).first { (list.adapter.getItem(it) as ControllerLaneDefinition).displayName == name }
        list.performItemClick(null, index, index.toLong())
        idle()
    }

    @Test
    fun notesAreAddedMovedResizedSelectedAndDeleted() {
        tap(roll, x(0), y(60))
        val note = pattern.notes.single()
        assertEquals(60 to 0, note.pitch to note.startStep)

        // Grabbing the note body at step 10 and dropping 256 steps and two rows further moves it
        // from (60, 0) to (62, 256).
        drag(roll, x(10), y(60), x(266), y(62))
        assertEquals(62 to 256, note.pitch to note.startStep)
        // Four pixels inside the note's right edge grabs its end; dragging it to step 768 gives a
        // length of 768 − 256 = 512.
        val end = x(note.startStep + note.lengthSteps) - 4f
        drag(roll, end, y(62), x(256 + 512), y(62))
        assertEquals(512, note.lengthSteps)
        assertEquals(512, channel().notes.single().lengthSteps)

        // Step 300 lies inside the moved note, so the tap selects it and the popup appears.
        tap(roll, x(300), y(62))
        assertTrue(popupShows())
        // The first tap on empty space clears the selection and the second adds a note, as the
        // select-all count of 2 shows.
        tap(roll, x(3000), y(50))
        tap(roll, x(3000), y(50))
        tap(roll, x(300), y(62))
        // The button id is resolved by name at run time.
        click(editor.resources.getIdentifier("btnSelectionSelectAll", "id", editor.packageName))
        assertEquals("Selected all 2 notes", status())
        popup("Delete")
        assertTrue(pattern.notes.isEmpty() && channel().notes.isEmpty())
    }

    @Test
    fun notesAreCutCopiedAndPastedAtThePlayhead() {
        tap(roll, x(0), y(60))
        tap(roll, x(256), y(64))
        tap(roll, x(0), y(60))
        click(editor.resources.getIdentifier("btnSelectionSelectAll", "id", editor.packageName))
        popup("Copy")
        // The header has no label column, so this x sets the playhead to step 2048.
        tap(v(R.id.pianoRollTimelineHeader), 2048 * roll.stepWidthPx + 1f, 10f)
        tap(roll, x(300), y(64))
        // Paste places the copied notes from the playhead, so steps 0 and 256 land at 2048 and
        // 2304.
        popup("Paste")
        assertEquals(listOf(0, 256, 2048, 2304), pattern.notes.map { it.startStep })
        // A single tap on empty space only clears the selection and adds no note, as the next list
        // shows.
        tap(roll, x(3000), y(50))
        tap(roll, x(2310), y(64))
        popup("Cut")
        assertEquals(listOf(0, 256, 2048), channel().notes.map { it.startStep })
        tap(v(R.id.pianoRollTimelineHeader), 1024 * roll.stepWidthPx + 1f, 10f)
        tap(roll, x(300), y(64))
        popup("Paste")
        // Sorted because the pasted note need not be stored in step order.
        assertEquals(listOf(0, 256, 1024, 2048), channel().notes.map { it.startStep }.sorted())
    }

    @Test
    fun velocityAndControllerLanesAreDrawnInEachMode() {
        tap(roll, x(0), y(60))
        click(R.id.btnAutoCc)
        pickController("Velocity")
        val lane = v<VelocityEditorView>(R.id.velocityEditorView)
        assertEquals(View.VISIBLE, v<View>(R.id.controllerOverlay).visibility)
        // A tap near the bottom of the velocity lane sets the note's velocity low.
        tap(lane, x(0), lane.height - 20f)
        assertTrue(pattern.notes.single().velocity < 30)

        click(R.id.btnControllerSelect)
        pickController("Modulation (CC 1)")
        val top = 40f
        val bottom = lane.height - 4f
        // A drag along y = 40 writes the top value, 127, at every point.
        drag(lane, x(0), top, x(256), top)
        assertTrue(pattern.controllerLanes["cc1_modulation"]!!.all { it.value == 127 })
        // Each mode draws from top to bottom across 256 steps, so its points run from 127 down to
        // 0.
        mapOf(R.id.btnVelModeLine to 512, R.id.btnVelModeCurve to 1024, R.id.btnVelModeSquare to 2048).forEach { (mode, step) ->
            click(mode)
            drag(lane, x(step), top, x(step + 256), bottom)
            val points = pattern.controllerLanes["cc1_modulation"]!!.filter { it.step in step..step + 256 }
            assertEquals(127 to 0, points.first().value to points.last().value)
        }
        val square = pattern.controllerLanes["cc1_modulation"]!!.filter { it.step in 2048..2048 + 256 }
        // Square mode writes only the two extremes.
        assertEquals(setOf(0, 127), square.map { it.value }.toSet())

        click(R.id.btnControllerSelect)
        pickController("Pitch Bend")
        click(R.id.btnVelModeLine)
        drag(lane, x(0), top, x(512), bottom)
        click(R.id.btnVelModeLineCurve2)
        drag(lane, x(1024), top, x(2048), bottom)
        // Each drag leaves two points; the start records the mode clicked before it and the end 0,
        // so the drags give 1, 0 and 2, 0.
        assertEquals(listOf(1, 0, 2, 0), pattern.controllerLanes["pitch_bend"]!!.map { it.curveModeToNext })
        click(R.id.btnControllerClose)
        assertEquals(View.GONE, v<View>(R.id.controllerOverlay).visibility)
        // Modulation and pitch bend are the two exported lanes; velocity edits are stored on the
        // notes.
        assertEquals(2, AppRepository.exportCurrentProject().patterns.single().channels.single().controllerLanes.size)
    }

    @Test
    fun controllerPointsAreCutCopiedPastedAndDeleted() {
        click(R.id.btnAutoCc)
        pickController("Modulation (CC 1)")
        val lane = v<VelocityEditorView>(R.id.velocityEditorView)
        click(R.id.btnVelModeLine)
        drag(lane, x(0), 45f, x(128), 45f)
        val points = pattern.controllerLanes["cc1_modulation"]!!
        // A line drawn over steps 0 to 128 inclusive leaves one point per step: 129.
        assertEquals(129, points.size)

        // The long press before the drag marks a selection box rather than drawing, and the popup
        // for it appears.
        drag(lane, x(0) - 1f, lane.height - 10f, x(64), 40f, hold = true)
        assertTrue(popupShows())
        popup("Copy")
        // A plain tap on the lane clears the selection before the next box is drawn.
        tap(lane, x(500), lane.height - 10f)
        drag(lane, x(70) - 1f, lane.height - 10f, x(128), 40f, hold = true)
        popup("Delete")
        val left = points.size
        assertTrue(left < 129 && points.none { it.step in 70..120 })
        tap(v(R.id.pianoRollTimelineHeader), 1024 * roll.stepWidthPx + 1f, 10f)
        tap(lane, x(500), lane.height - 10f)
        // The box only reopens the popup; paste still uses the playhead, so the copy of steps 0–64
        // starts at 1024.
        drag(lane, x(0) - 1f, lane.height - 10f, x(60), 40f, hold = true)
        popup("Paste")
        assertEquals(1024, points.filter { it.step > 128 }.minOf { it.step })
        assertTrue(points.size > left)
        tap(lane, x(500), lane.height - 10f)
        // This box covers the pasted points, so cutting them returns the count to what it was
        // after the delete.
        drag(lane, x(1000), lane.height - 10f, x(1100), 40f, hold = true)
        popup("Cut")
        assertEquals(left, points.size)
        assertEquals(left, AppRepository.getChannelsForUi(pattern).single().controllerLanes["cc1_modulation"]!!.size)
    }

    @Test
    fun soundfontBankAndPresetAreChosenForTheChannel() {
        // Bundled presets that finish loading keep a note not yet committed.
        pattern.notes += MidiNoteData(pitch = 72, startStep = 0, lengthSteps = 256, velocity = 100)
        // Resetting the bundled presets to their current value must keep the uncommitted note.
        AppRepository.setBundledDefaultPresets(AppRepository.getBundledDefaultPresets()!!)
        assertEquals(listOf(72), pattern.notes.map { it.pitch })

        // A soundfont read from the host file system, so the test needs that file present.
        val fluidR3 = "/usr/share/sounds/sf2/FluidR3_GM.sf2"
        AppRepository.importSoundfont("FluidR3", "file://$fluidR3", fluidR3)
        click(R.id.btnInstrument)
        val picker = dialog()
        val status = picker.findViewById<TextView>(R.id.tvPickerStatus)!!
        fun waitLoaded() {
            // Loading runs off the main thread, so the loop both advances the looper and sleeps in
            // real time until the status stops saying "Loading".
            while (status.text.startsWith("Loading")) idle(20).also { Thread.sleep(20) }
        }
        waitLoaded()
        // Position 1 picks the imported soundfont, as the name asserted below shows.
        picker.findViewById<ListView>(R.id.listSoundfonts)!!.performItemClick(null, 1, 1L)
        waitLoaded()
        val banks = picker.findViewById<ListView>(R.id.listBanks)!!
        val drums = (0 until banks.adapter.count).first { banks.adapter.getItem(it) == "128 (Drums)" }
        banks.performItemClick(null, drums, drums.toLong())
        val presets = picker.findViewById<ListView>(R.id.listPresets)!!
        presets.performItemClick(null, 0, 0L)
        answer()

        assertEquals("FluidR3", channel().selectedSoundfontName)
        assertEquals(AppRepository.getSoundfontsCopy().single().id, channel().selectedSoundfontId)
        assertEquals(128, channel().selectedBank)
        // The stored preset name is the list label minus its first five characters.
        assertEquals((presets.adapter.getItem(0) as String).substring(5), channel().selectedPresetName)
        assertTrue(v<TextView>(R.id.tvInstrumentSummary).text.contains("FluidR3 / Bank 128"))
    }

    private fun rows() = v<LinearLayout>(R.id.channelDrawerContent)

    @Test
    fun channelsAreAddedPastedCopiedRenamedAndDeleted() {
        click(R.id.btnAddChannel)
        // Item 0 adds an instrument channel and item 1 a layer; the newest channel becomes
        // selected, so the instrument button reads "Layer".
        pick(0)
        click(R.id.btnAddChannel)
        pick(1)
        assertEquals(listOf("INSTRUMENT", "INSTRUMENT", "LAYER"), pattern.channels.map { it.type })
        assertEquals("Layer", v<TextView>(R.id.btnInstrument).text.toString())

        click(R.id.btnSelectChannels)
        // A long press on the first drawer row opens a list dialog whose first item is picked; the
        // add-channel dialog's first item then yields a fourth, selected channel.
        touch(rows().getChildAt(0), MotionEvent.ACTION_DOWN, 10f, 10f)
        idle(1500)
        touch(rows().getChildAt(0), MotionEvent.ACTION_UP, 10f, 10f)
        idle()
        pick(0)
        click(R.id.btnAddChannel)
        pick(0)
        assertEquals(4, pattern.channels.size)
        assertEquals(pattern.channels.last().id, pattern.selectedChannelId)

        // In the channel action dialog, item 1 renames through a text prompt and item 2 deletes
        // after confirmation.
        editor.showChannelActionDialog(pattern.channels.last().id)
        pick(1)
        answer("Strings")
        assertEquals("Strings", pattern.channels.last().name)
        // drop returns a new list, so deleting channels while looping does not disturb the
        // iteration.
        pattern.channels.drop(1).forEach { channel ->
            editor.showChannelActionDialog(channel.id)
            pick(2)
            answer()
        }
        // Deleting the only channel still leaves exactly one.
        editor.showChannelActionDialog(pattern.channels.single().id)
        pick(2)
        answer()
        assertEquals(1, pattern.channels.size)
    }

    @Test
    fun drawerRowsSwitchAndReorderChannels() {
        click(R.id.btnAddChannel)
        pick(0)
        // The tap adds the note to the newly added channel, which sits at index 1.
        tap(roll, x(0), y(72))
        click(R.id.btnSelectChannels)
        val first = pattern.channels[0].id
        tap(rows().getChildAt(0), 10f, 10f)
        assertEquals(first, pattern.selectedChannelId)
        assertTrue(pattern.notes.isEmpty())
        assertEquals(1, pattern.channels[1].notes.size)

        val row = rows().getChildAt(0)
        // A long press and then dragging the first row down three row heights moves that channel
        // to the end.
        drag(row, 10f, 10f, 10f, 10f + row.height * 3, hold = true)
        assertEquals(listOf(first), pattern.channels.drop(1).map { it.id })
        // With the drawer open, Back closes the drawer and leaves the activity running.
        click(R.id.btnBack)
        assertEquals(View.GONE, v<View>(R.id.channelDrawerOverlay).visibility)
        assertTrue(!editor.isFinishing)
    }

    @Test
    fun snapAndTempoAreSet() {
        click(R.id.btnPatternSnap)
        pick(3)
        assertEquals("EIGHTH", pattern.patternSnapMode)
        assertEquals("Snap: 1/8", v<TextView>(R.id.btnPatternSnap).text.toString())
        tap(roll, x(100), y(60))
        // With eighth snap a cell is 128 steps wide, and a start snaps down to its cell: step 100
        // → 0, step 130 → 128.
        assertEquals(0, pattern.notes.single().startStep)
        tap(roll, x(3000), y(50))
        tap(roll, x(130), y(62))
        assertEquals(128, pattern.notes.last().startStep)

        click(R.id.tvBpm)
        answer("90")
        assertEquals(90, AppRepository.getBpm())
        assertEquals("BPM: 90", v<TextView>(R.id.tvBpm).text.toString())
    }

    /**
     * Polls the mixer meter every 10 ms of real time, since audio runs apart from the looper;
     * returns false once timeoutMs passes without a match.
     */
    private fun waitForLevel(timeoutMs: Long, test: (Float) -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val (left, right) = AppAudioEngine.getMixerMeterLevels(-1)
            if (test(maxOf(left, right))) return true
            Thread.sleep(10)
        }
        return false
    }

    @Test
    fun patternLoopPlaysPausesAndStopsWithNotesHeardAsDrawn() {
        tap(roll, x(0), y(60))
        // Drawing a note auditions it, so the level rises and then decays to near silence.
        assertTrue("drawn note silent", waitForLevel(5000) { it > 0.01f })
        assertTrue(waitForLevel(5000) { it < 0.001f })

        click(R.id.btnPlayPause)
        assertEquals("Pause", v<TextView>(R.id.btnPlayPause).text.toString())
        assertTrue("loop silent", waitForLevel(10_000) { it > 0.01f })
        // Advancing the looper moves the playhead, so pausing leaves it past step 0.
        idle(500)
        click(R.id.btnPlayPause)
        assertEquals("Play", v<TextView>(R.id.btnPlayPause).text.toString())
        assertTrue(roll.playheadStep > 0f)
        click(R.id.btnPlayPause)
        // Stop rewinds the playhead to 0 and must silence the output.
        click(R.id.btnStop)
        assertEquals(0f, roll.playheadStep)
        assertTrue("sound after stop", waitForLevel(5000) { it < 0.001f })
    }

    @Test
    fun midiFileIsImportedIntoThePattern() {
        // At 480 ticks per quarter note, the first track holds pitch 60 at tick 0 and pitch 67 at
        // tick 480, each 480 ticks long.
        val sequence = Sequence(Sequence.PPQ, 480)
        val track = sequence.createTrack()
        listOf(60 to 0L, 67 to 480L).forEach { (pitch, tick) ->
            track.add(MidiEvent(ShortMessage(ShortMessage.NOTE_ON, 0, pitch, 100), tick))
            track.add(MidiEvent(ShortMessage(ShortMessage.NOTE_OFF, 0, pitch, 0), tick + 480))
        }
        // A second track on MIDI channel 1 that the import below leaves out.
        sequence.createTrack().add(MidiEvent(ShortMessage(ShortMessage.NOTE_ON, 1, 72, 100), 0))
        val uri = TestDocumentsProvider.uriFor("tune.mid")
        MidiSystem.write(sequence, 1, File(TestDocumentsProvider.root, "tune.mid"))

        click(R.id.btnImportMidi)
        val request = shadowOf(editor).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The picker is answered directly with the test provider's URI.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        // Only "Track 1" is chosen, so one channel with two notes is added.
        find(dialog().window!!.decorView, RadioButton::class.java) { it.text == "Track 1" }!!.performClick()
        answer()

        assertEquals(2, pattern.channels.size)
        // A quarter note is 256 steps here: tick 480 becomes step 256.
        assertEquals(listOf(60 to 0, 67 to 256), channel().notes.map { it.pitch to it.startStep })
        assertTrue(status().startsWith("Imported MIDI: 1 channel(s), 2 note(s)"))
    }

    @Test
    fun newPatternOpensNearMiddleCAndASavedPositionIsRestored() {
        val scroll = v<View>(R.id.mainContentVerticalScroll)
        // The new pattern opens with middle C's row in the viewport, and that scroll position is
        // stored on the pattern.
        assertTrue(roll.getPitchContentOffsetPx(60) in scroll.scrollY..scroll.scrollY + scroll.height)
        assertEquals(scroll.scrollY, pattern.pianoRollScrollY)

        pattern.pianoRollScrollY = 300
        // A second editor on the same intent reads the saved scroll position.
        val reopened = Robolectric.buildActivity(PatternEditorActivity::class.java, editor.intent).setup().get()
        idle()
        assertEquals(300, reopened.findViewById<View>(R.id.mainContentVerticalScroll).scrollY)
    }

    @Test
    fun layerLaneAndVelocityEditsAreKeptWhenTheLayerEditorOpens() {
        click(R.id.btnAddChannel)
        pick(1)
        tap(roll, x(0), y(60))
        click(R.id.btnAutoCc)
        pickController("Velocity")
        val lane = v<VelocityEditorView>(R.id.velocityEditorView)
        tap(lane, x(0), lane.height - 20f)
        val velocity = pattern.notes.single().velocity
        click(R.id.btnControllerSelect)
        pickController("Modulation (CC 1)")
        drag(lane, x(0), 40f, x(256), 40f)
        click(R.id.btnControllerClose)

        click(R.id.btnEditPatch)
        // Starting the layer editor must leave the velocity and lane edits made here untouched.
        Robolectric.buildActivity(LayerEditorActivity::class.java, shadowOf(editor).nextStartedActivity).setup()
        assertEquals(velocity, pattern.notes.single().velocity)
        assertTrue(pattern.controllerLanes["cc1_modulation"]!!.isNotEmpty())
    }

    @Test
    fun patchLayerAndMixerScreensOpen() {
        // For an instrument channel the patch button opens EditPatchActivity; once a layer channel
        // is selected it opens LayerEditorActivity with that channel's id.
        click(R.id.btnEditPatch)
        val patch = shadowOf(editor).nextStartedActivity
        assertEquals(EditPatchActivity::class.java.name, patch.component!!.className)
        assertEquals(pattern.id, patch.getStringExtra("pattern_id"))
        click(R.id.btnAddChannel)
        pick(1)
        click(R.id.btnEditPatch)
        val layer = shadowOf(editor).nextStartedActivity
        assertEquals(LayerEditorActivity::class.java.name, layer.component!!.className)
        assertEquals(pattern.selectedChannelId, layer.getStringExtra("layer_channel_id"))
        click(R.id.btnMixer)
        assertEquals(MixerActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
    }

    @Test
    fun backReturnsWithTheEditsKeptInTheProject() {
        tap(roll, x(512), y(67))
        click(R.id.btnBack)
        assertTrue(editor.isFinishing)
        // Back ends the editor, and the note must remain in the exported project.
        val saved = AppRepository.exportCurrentProject().patterns.single().channels.single().notes.single()
        assertEquals(67 to 512, saved.pitch to saved.startStep)
    }
}
