/*
 * Drives the main screen in a 1280×720 landscape layout through Robolectric. It covers patterns in
 * the side list, clips and tracks on the arranger, snap and tempo controls, playback, the File
 * menu, MIDI import and the screens opened from there. Every test begins with a blank project and
 * the What's New dialog closed. Gestures are built as MotionEvents, with the main looper's fake
 * clock advanced between them, and popup menus are found by walking the window manager's root
 * views. Results are read from AppRepository, the views and toasts, and for playback from the
 * audio engine's meters after real sleeps; song playback, night mode and language are reset after
 * each test.
 */
package com.beldavex.smeseq

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import java.io.File
import java.time.Duration
import javax.sound.midi.MidiEvent
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence
import javax.sound.midi.ShortMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    @Before
    fun openMainScreen() {
        // The qualifiers decide which layout resources load, so they must be set before the
        // activity is built.
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-mdpi")
        AppRepository.createNewBlankProject()
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup().visible().get()
        // Closing What's New keeps it from being taken as the latest dialog by the helpers below.
        closeWhatsNew()
    }

    @After
    fun resetAppState() {
        // Song playback, night mode and language outlive the activity, so they are reset to keep
        // one test from changing the next.
        AppAudioEngine.stopScheduledSong()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        LanguageManager.setLanguage(context, "en")
    }

    /**
     * Advances the fake clock by ms and runs what falls due; with 0 it runs only what is already
     * due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun closeWhatsNew() {
        // The safe calls make this do nothing when no dialog is showing or the latest one has no
        // close button.
        ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnWhatsNewClose)?.performClick()
        idle()
    }

    /**
     * Depth-first, returns the first EditText in the tree, for dialogs whose fields the test
     * reaches without an id.
     */
    private fun firstEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstEditText(view.getChildAt(it)) }
        else -> null
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Fills the latest dialog's first text field when text is given, then presses the button, the
     * positive one by default.
     */
    private fun answer(text: String? = null, button: Int = AlertDialog.BUTTON_POSITIVE) {
        text?.let { firstEditText(dialog().window!!.decorView)!!.setText(it) }
        dialog().getButton(button).performClick()
        idle()
    }

    private fun answerList(item: Int) {
        shadowOf(dialog().listView).performItemClick(item)
        idle()
    }

    /**
     * Lists already clicked, kept for the whole test so that popupItem never picks an old menu
     * that is still attached.
     */
    private val usedPopupLists = mutableSetOf<ListView>()

    /**
     * Picks the item with that title from the popup menu that opened last.
     */
    private fun popupItem(title: String) {
        idle()
        // The window manager's root views include popups, which sit outside the activity's own
        // view tree.
        val views = Shadow.extract<ShadowWindowManagerImpl>(main.windowManager).views
        fun lists(view: View): List<ListView> = when (view) {
            is ListView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The search runs from the end, newest root first. A list must be attached and must not be
        // the patterns list, and only then is add called: it returns false for a list used before
        // and otherwise records the new list as used.
        val list = views.flatMap(::lists).last { it.isAttachedToWindow && it.id != R.id.listPatterns && usedPopupLists.add(it) }
        // Items are matched on their toString(), which for menu items is the title.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        shadowOf(list).performItemClick(position)
        idle()
    }

    private fun fileMenu(title: String) {
        main.findViewById<Button>(R.id.btnFile).performClick()
        popupItem(title)
    }

    /**
     * One gesture with a shared down time: the first point is DOWN, the last is UP and any between
     * are MOVE. A single point sends only DOWN, so callers pass at least two.
     */
    private fun touch(view: View, vararg points: Pair<Float, Float>, holdMs: Long = 0) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { index, (x, y) ->
            val action = when (index) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // The hold advances the clock just before UP, so 600 ms pass between press and
            // release.
            if (action == MotionEvent.ACTION_UP && holdMs > 0) idle(holdMs)
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        }
    }

    private val arranger get() = main.findViewById<ArrangerView>(R.id.arrangerView)

    /**
     * The centre of a cell of the arranger grid.
     */
    private fun cell(bar: Float, track: Int) =
        (arranger.leftLabelWidthPx + bar * arranger.barWidthPx) to ((track + 0.5f) * arranger.rowHeightPx)

    private fun tapCell(bar: Float, track: Int) {
        val point = cell(bar, track)
        touch(arranger, point, point)
        // Advancing 400 ms after each tap separates it from the next;
        // clipOpensItsPatternOnDoubleTap leaves only 100 ms between taps to make a double tap.
        idle(400)
    }

    private fun status() = main.findViewById<TextView>(R.id.tvArrangerStatus).text.toString()

    private fun midiFile(name: String): android.net.Uri {
        // 480 ticks a quarter, with both notes lasting one quarter: track 1 plays 67 on channel 0
        // and track 2 plays 72 on channel 1, written as MIDI type 1.
        val sequence = Sequence(Sequence.PPQ, 480)
        val track = sequence.createTrack()
        track.add(MidiEvent(ShortMessage(ShortMessage.NOTE_ON, 0, 67, 100), 0))
        track.add(MidiEvent(ShortMessage(ShortMessage.NOTE_OFF, 0, 67, 0), 480))
        val second = sequence.createTrack()
        second.add(MidiEvent(ShortMessage(ShortMessage.NOTE_ON, 1, 72, 100), 0))
        second.add(MidiEvent(ShortMessage(ShortMessage.NOTE_OFF, 1, 72, 0), 480))
        MidiSystem.write(sequence, 1, File(TestDocumentsProvider.root, name))
        return TestDocumentsProvider.uriFor(name)
    }

    private fun newMidiPattern() {
        main.findViewById<Button>(R.id.btnNewPattern).performClick()
        // Item 0 of the new-pattern list makes a MIDI pattern, and item 1 an audio pattern.
        answerList(0)
    }

    private fun answerPicker(uri: android.net.Uri) {
        // Answers the last picker request with the file as if the user had chosen it.
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    @Test
    fun whatsNewShowsOncePerVersionAndAboutShows() {
        // Building a second main screen must not show What's New again.
        val shown = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        fileMenu("About")
        // About is an AlertDialog whose title sits in appcompat's title view.
        assertEquals("About", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // About's neutral button opens What's New, whose content mentions the Arranger.
        answer(button = AlertDialog.BUTTON_NEUTRAL)
        assertTrue(dialog().findViewById<TextView>(R.id.tvWhatsNewContent)!!.text.contains("Arranger"))
    }

    @Test
    fun newPatternsAreCreatedAndAnAudioPatternOpensItsEditor() {
        newMidiPattern()
        assertEquals(2, AppRepository.patterns.size)
        // The new pattern is second in the list, and its name is reported in the status line.
        assertEquals("Created ${AppRepository.patterns[1].name}", status())

        main.findViewById<Button>(R.id.btnNewPattern).performClick()
        answerList(1)
        val audio = AppRepository.patterns.last()
        assertTrue(audio.isAudioPattern)
        // Creating an audio pattern at once opens its editor with the new pattern's id.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(AudioPatternEditorActivity::class.java.name, opened.component!!.className)
        assertEquals(audio.id, opened.getStringExtra("pattern_id"))
    }

    @Test
    fun patternsAreSelectedCopiedRenamedDeletedAndOpened() {
        newMidiPattern()
        val list = main.findViewById<ListView>(R.id.listPatterns)
        // Clicking a row selects that pattern for placing on the arranger.
        shadowOf(list).performItemClick(1)
        assertEquals(AppRepository.patterns[1].id, arranger.selectedPatternId)

        // Long-pressing a row opens its popup menu; copying the second pattern appends a third.
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(1), 1, 0)
        popupItem("Copy")
        assertEquals(3, AppRepository.patterns.size)
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(2), 2, 0)
        popupItem("Rename")
        answer("Bass line")
        assertEquals("Bass line", AppRepository.patterns[2].name)
        // Deleting the first pattern leaves the second, under its default name, and the renamed
        // copy.
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0), 0, 0)
        popupItem("Delete")
        assertEquals(listOf(UiNaming.defaultPatternName(2), "Bass line"), AppRepository.patterns.map { it.name })

        // Edit opens the MIDI editor for the pattern selected on the arranger.
        main.findViewById<Button>(R.id.btnEditPattern).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(PatternEditorActivity::class.java.name, opened.component!!.className)
        assertEquals(arranger.selectedPatternId, opened.getStringExtra("pattern_id"))
    }

    /**
     * Clicks an action of the selection popup that the arranger's selection shows.
     */
    private fun selectionAction(label: String) {
        // Finds the action by its label text anywhere in the newest attached root view.
        fun find(view: View): TextView? = when {
            view is TextView && view.text.toString() == label -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(Shadow.extract<ShadowWindowManagerImpl>(main.windowManager).views.last { it.isAttachedToWindow })!!.performClick()
        idle()
    }

    @Test
    fun clipsArePlacedMovedCutCopiedPastedAndDeleted() {
        val patternId = AppRepository.patterns.first().id
        // A tap at bar 2.5 on track 1 places the first pattern with its start snapped to bar 2:
        // step 2048 at 1024 steps a bar.
        tapCell(2.5f, 1)
        assertEquals(listOf(Triple(patternId, 1, 2048)), AppRepository.getArrangerClipsCopy().map { Triple(it.patternId, it.track, it.resolvedStartStep()) })

        // Dragging from inside the clip at bar 2.2 to bar 4.2 on track 3 moves it two bars and two
        // tracks, to start 4096.
        touch(arranger, cell(2.2f, 1), cell(3.4f, 1), cell(4.2f, 3), cell(4.2f, 3))
        assertEquals(listOf(3 to 4096), AppRepository.getArrangerClipsCopy().map { it.track to it.resolvedStartStep() })

        tapCell(4.2f, 3)
        selectionAction("Copy")
        // Paste goes to the playhead, set here to bar 6, so the copy starts at 6144.
        arranger.playheadBar = 6f
        tapCell(4.2f, 3)
        tapCell(4.2f, 3)
        selectionAction("Paste")
        assertEquals(listOf(4096, 6144), AppRepository.getArrangerClipsCopy().map { it.resolvedStartStep() })
        // The pasted clip is selected with two taps and cut, leaving the first clip alone.
        tapCell(6.2f, 3)
        tapCell(6.2f, 3)
        selectionAction("Cut")
        assertEquals(listOf(4096), AppRepository.getArrangerClipsCopy().map { it.resolvedStartStep() })
        tapCell(4.2f, 3)
        selectionAction("Delete")
        assertTrue(AppRepository.getArrangerClipsCopy().isEmpty())

        // Snap choice 0 places a clip where it is tapped: bar 4.3 starts within 2 steps of 4.3 ×
        // 1024 ≈ 4403.
        main.findViewById<Button>(R.id.btnArrangerSnap).performClick()
        answerList(0)
        tapCell(4.3f, 0)
        assertEquals(4.3f * 1024, AppRepository.getArrangerClipsCopy().single().resolvedStartStep().toFloat(), 2f)
    }

    @Test
    fun clipOpensItsPatternOnDoubleTap() {
        // Places a clip, then two taps 100 ms apart on it open its pattern with the pattern's id.
        tapCell(0.5f, 0)
        val point = cell(0.5f, 0)
        touch(arranger, point, point)
        idle(100)
        touch(arranger, point, point)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(AppRepository.patterns.first().id, opened.getStringExtra("pattern_id"))
    }

    @Test
    fun tracksAreAddedCopiedRenamedAndDeletedButTheLastIsKept() {
        val header = main.findViewById<ArrangerTrackHeaderView>(R.id.arrangerTrackHeader)
        fun trackMenu(track: Int, item: Int) {
            val y = (track + 0.5f) * arranger.rowHeightPx
            // A 600 ms hold on a header row opens its track menu: item 0 copies, 1 renames and 2
            // deletes.
            touch(header, 10f to y, 10f to y, holdMs = 600)
            answerList(item)
        }
        main.findViewById<Button>(R.id.btnAddTrack).performClick()
        // Adding one track to the blank project gives 17.
        assertEquals(17, AppRepository.getTrackCount())
        // Renaming track 0 to Drums and then copying it makes 18 tracks.
        trackMenu(0, 1)
        answer("Drums")
        trackMenu(0, 0)
        assertEquals(listOf("Drums", UiNaming.copiedName("Drums")), AppRepository.getTrackNamesCopy().take(2))
        // 17 deletes of the top track bring 18 tracks down to 1; the next delete is refused with a
        // toast.
        repeat(17) { trackMenu(0, 2) }
        assertEquals(1, AppRepository.getTrackCount())
        trackMenu(0, 2)
        assertEquals(1, AppRepository.getTrackCount())
        assertEquals("At least one track must remain", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun arrangerSnapAndTempo() {
        main.findViewById<Button>(R.id.btnArrangerSnap).performClick()
        // Snap choice 2 is Beat, stored as "BEAT" and shown on the button.
        answerList(2)
        assertEquals("BEAT", AppRepository.arrangerSnapMode)
        assertEquals("Snap: Beat", main.findViewById<Button>(R.id.btnArrangerSnap).text.toString())

        main.findViewById<Button>(R.id.btnBpmUp).performClick()
        main.findViewById<Button>(R.id.btnBpmUp).performClick()
        main.findViewById<Button>(R.id.btnBpmDown).performClick()
        // Two steps up and one down from 120 give 121.
        assertEquals(121, AppRepository.getBpm())
        main.findViewById<TextView>(R.id.tvBpm).performClick()
        // Text that isn't a number leaves the tempo as it was and shows a toast.
        answer("fast")
        assertEquals(121, AppRepository.getBpm())
        assertEquals("Invalid BPM", ShadowToast.getTextOfLatestToast())
        main.findViewById<TextView>(R.id.tvBpm).performClick()
        answer("96")
        assertEquals("BPM: 96", main.findViewById<TextView>(R.id.tvBpm).text.toString())
    }

    @Test
    fun songPlaysPausesStopsAndSeeks() {
        AppRuntimeBootstrap.ensureReady(context)
        // A full-bar note at velocity 127 in the first pattern gives the meter something to show
        // once a clip is placed.
        AppRepository.patterns.first().notes += MidiNoteData(pitch = 60, startStep = 0, lengthSteps = 1024, velocity = 127)
        tapCell(0.5f, 0)
        tapCell(0.5f, 0)
        val play = main.findViewById<Button>(R.id.btnPlayPause)
        play.performClick()
        assertEquals("Pause", play.text.toString())
        // The sleeps are real time, because the meters follow the engine rather than the looper's
        // fake clock.
        Thread.sleep(600)
        assertTrue(AppAudioEngine.getMixerMeterLevels(-1).first > 0.01f)

        play.performClick()
        assertEquals("Play", play.text.toString())
        // After pause, the meter must read exactly 0 within 800 ms.
        Thread.sleep(800)
        assertEquals(0f, AppAudioEngine.getMixerMeterLevels(-1).first)

        // Tapping the timeline header at bar 2.5 moves the playhead to bar 2, the start of that
        // bar; stop then returns it to 0.
        touch(main.findViewById(R.id.arrangerTimelineHeader), (2.5f * arranger.barWidthPx) to 5f, (2.5f * arranger.barWidthPx) to 5f)
        assertEquals(2f, arranger.playheadBar)
        main.findViewById<Button>(R.id.btnStop).performClick()
        assertEquals(0f, arranger.playheadBar)
        assertEquals("Playback stopped", status())

        // Moved by a long press while playing, the playhead goes on from the new bar.
        tapCell(3.5f, 0)
        tapCell(3.5f, 0)
        play.performClick()
        // A long press at bar 2.5 on track 1 during playback moves the playhead; 16 ms later it
        // must be within 0.1 of bar 2.
        touch(arranger, cell(2.5f, 1), cell(2.5f, 1), holdMs = 600)
        idle(16)
        assertEquals(2f, arranger.playheadBar, 0.1f)

        // Deleting the pattern while its clip sounds silences it.
        touch(main.findViewById(R.id.arrangerTimelineHeader), (3.5f * arranger.barWidthPx) to 5f, (3.5f * arranger.barWidthPx) to 5f)
        Thread.sleep(600)
        assertTrue(AppAudioEngine.getMixerMeterLevels(-1).first > 0.01f)
        val list = main.findViewById<ListView>(R.id.listPatterns)
        // Deleting pattern 0 removes the clip that is sounding, and the meter must drop to exactly
        // 0.
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0), 0, 0)
        popupItem("Delete")
        Thread.sleep(800)
        assertEquals(0f, AppAudioEngine.getMixerMeterLevels(-1).first)
    }

    @Test
    fun currentProjectIsSavedAndAnEmptyNameIsRefused() {
        fileMenu("Save Current Project")
        // A blank name is refused with a toast and nothing is saved, so only "My Song" is listed
        // after the second save.
        answer(" ")
        assertEquals("Project name cannot be empty", ShadowToast.getTextOfLatestToast())
        fileMenu("Save Current Project")
        answer("My Song")
        assertEquals(listOf("My Song"), ProjectStorageManager.listProjects(context).map { it.projectName })
        assertEquals("My Song", main.findViewById<TextView>(R.id.tvProjectName).text.toString())
    }

    @Test
    fun midiImportsAsANewProjectAndIntoAPattern() {
        // The tempo is moved away from 120 to show that the import replaces it.
        AppRepository.setBpm(99)
        // A clip on the arranger, which the new-project import must clear.
        tapCell(0.5f, 0)
        fileMenu("Import MIDI")
        // Confirms the dialog the File menu shows before the picker opens.
        answer()
        answerPicker(midiFile("tune.mid"))
        fun radio(view: View): RadioButton? = when {
            view is RadioButton && view.text == "Track 1" -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { radio(view.getChildAt(it)) }
            else -> null
        }
        // Choosing only Track 1 imports just its note 67; the file has no tempo event and the
        // project tempo becomes 120.
        radio(dialog().window!!.decorView)!!.performClick()
        answer()
        assertEquals(120, AppRepository.getBpm())
        assertEquals(listOf(67), AppRepository.patterns.single().channels.flatMap { it.notes }.map { it.pitch })
        assertTrue(arranger.clips.isEmpty())

        // A second MIDI pattern then receives the whole file, both tracks' notes 67 and 72.
        newMidiPattern()
        val second = AppRepository.patterns.last()
        val list = main.findViewById<ListView>(R.id.listPatterns)
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(1), 1, 0)
        popupItem("Import MIDI")
        answerPicker(midiFile("riff.mid"))
        // For a pattern import, the confirmation comes after the picker.
        answer()
        assertEquals(listOf(67, 72), second.channels.flatMap { it.notes }.map { it.pitch })

        // A pattern import given up in the picker leaves no target for a later new-project import.
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(1), 1, 0)
        popupItem("Import MIDI")
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        fileMenu("Import MIDI")
        answer()
        answerPicker(midiFile("solo.mid"))
        answer()
        // With no track chosen, the File-menu import takes both tracks and replaces the project,
        // so the single pattern left holds 67 and 72.
        assertEquals(listOf(67, 72), AppRepository.patterns.single().channels.flatMap { it.notes }.map { it.pitch })
    }

    @Test
    fun otherScreensOpenFromTheMainScreen() {
        main.findViewById<Button>(R.id.btnMixer).performClick()
        assertEquals(MixerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Each File-menu entry starts its screen; only the component is checked.
        listOf(
            "Export" to ExportAudioActivity::class.java,
            "Projects" to ProjectMenuActivity::class.java,
            "SoundFonts" to SoundfontManagerActivity::class.java,
            "Settings" to SettingsActivity::class.java
        ).forEach { (title, screen) ->
            fileMenu(title)
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        // On a phone held upright the toolbar scrolls sideways to the mixer.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-mdpi")
        // A new main screen built under phone portrait qualifiers.
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup().visible().get()
        closeWhatsNew()
        val mixer = main.findViewById<Button>(R.id.btnMixer)
        (mixer.parent.parent as View).scrollTo(mixer.right, 0)
        val left = IntArray(2).also { mixer.getLocationOnScreen(it) }[0]
        // The button must have a width and lie wholly inside the window horizontally.
        assertTrue(mixer.width > 0 && left >= 0 && left + mixer.width <= main.window.decorView.width)
        mixer.performClick()
        assertEquals(MixerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsSwitchLanguageAndThemeAndRestartToTheMainScreen() {
        fileMenu("Settings")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Choosing Chinese starts the main screen again with FLAG_ACTIVITY_CLEAR_TASK set.
        settings.findViewById<View>(R.id.rbLanguageChinese).performClick()
        val restart = shadowOf(settings).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertNotEquals(0, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // The restarted screen shows its new-pattern button in Chinese.
        val chinese = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals("新建片段", chinese.findViewById<Button>(R.id.btnNewPattern).text.toString())

        val themes = Robolectric.buildActivity(SettingsActivity::class.java, Intent(context, SettingsActivity::class.java)).setup().get()
        themes.findViewById<View>(R.id.btnNavTheme).performClick()
        // Choosing Dark sets the app-wide night mode and saves the choice.
        themes.findViewById<View>(R.id.rbThemeDark).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(ThemeManager.ThemeMode.DARK, ThemeManager.getSavedThemeMode(context))
        themes.findViewById<View>(R.id.rbThemeAuto).performClick()
        assertEquals(ThemeManager.ThemeMode.AUTO, ThemeManager.getSavedThemeMode(context))
        // Switching the theme starts another activity.
        assertFalse(shadowOf(themes).nextStartedActivity == null)
    }
}
