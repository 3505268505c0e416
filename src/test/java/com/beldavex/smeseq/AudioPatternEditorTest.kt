/*
 * Exercises the audio-pattern editor end to end under Robolectric. Each test starts from a blank
 * project with one new audio pattern open in the editor and feeds it a generated WAV through the
 * document-picker result path. Tests then drive buttons, taps on the pattern view and track-header
 * dialogs. Edits are checked on the pattern's own data. Playback is checked by polling the audio
 * engine's mixer meters in real time, since the meters follow the engine rather than the main
 * looper's fake clock. Robolectric's codec and extractor are primed so the WAV decodes to the PCM
 * the test wrote, and both pattern and song playback are stopped after every test.
 */
package com.beldavex.smeseq

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AudioPatternEditorTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var pattern: PatternData
    private lateinit var activity: AudioPatternEditorActivity
    /**
     * Read through the activity on each use, so it always belongs to the activity built in open().
     */
    private val view get() = activity.audioPatternView

    @Before
    fun open() {
        // A fresh blank project comes first, so patterns and arranger clips from an earlier test
        // don't carry over; the audio pattern is then added to it.
        AppRepository.createNewBlankProject()
        // The device's raw PCM decoder: Robolectric's codec passes the bytes through.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        pattern = AppRepository.createPattern(PatternType.AUDIO)
        // The pattern id travels in the "pattern_id" extra, the same key MainActivityTest checks
        // when the main screen opens this editor.
        val intent = Intent(app, AudioPatternEditorActivity::class.java).putExtra("pattern_id", pattern.id)
        // setup() runs create, start and resume, so the editor has read the pattern before any
        // test step touches it.
        activity = Robolectric.buildActivity(AudioPatternEditorActivity::class.java, intent).setup().get()
    }

    @After
    fun silence() {
        // Both are stopped whichever one a test started, so an engine still playing can't feed the
        // meters of the next test.
        AppAudioEngine.stopScheduledPattern()
        AppAudioEngine.stopScheduledSong()
    }

    /**
     * Writes a 2 s, 44.1 kHz mono sine WAV (one 1024-step bar at 120 BPM) and registers its PCM
     * with the host's extractor, as the device's WAV extractor would give it.
     */
    private fun writeTone(name: String = "tone.wav"): Uri {
        // 44,100 frames a second for 2 s gives 88,200 16-bit mono samples, 176,400 bytes, which is
        // exactly the buffer's capacity.
        val rate = 44_100
        val pcm = ByteBuffer.allocate(rate * 2 * 2).order(ByteOrder.LITTLE_ENDIAN)
        // A 440 Hz sine at amplitude 8000 of 32767, about 0.24 of full scale.
        repeat(rate * 2) { pcm.putShort((sin(2 * PI * 440 * it / rate) * 8000).toInt().toShort()) }
        // A 44-byte header: the RIFF size is 36 plus the data length, followed by a 16-byte fmt
        // chunk with PCM format 1, one channel, byte rate rate×2, block align 2 and 16 bits, and
        // then the data chunk's length.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.capacity()).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.capacity())
        // Header and samples are written together into one file in the rule's temporary folder,
        // which is removed after the test.
        val file = File(folder.root, name).apply { writeBytes(header.array() + pcm.array()) }
        val uri = Uri.fromFile(file)
        // The extractor shadow only knows sources registered here; the track is declared as raw
        // audio so the pass-through decoder from open() hands these same bytes back as decoded
        // PCM.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri), MediaFormat.createAudioFormat("audio/raw", rate, 1), pcm.array())
        return uri
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun pickAudio(uri: Uri) {
        click(R.id.btnAudioLoad)
        // The load button must have started a picker for a result; the picker's request is
        // answered with the URI as if the user had chosen it.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    private fun tap(x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // DOWN and UP share one timestamp and position, so the view sees a tap with no movement
        // and no hold.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /**
     * The vertical centre of a track row.
     */
    private fun rowY(row: Int) = (row + 0.5f) * view.rowHeightPx
    /**
     * x is the header width plus step+8 step widths, so the tap lands 8 steps past the step asked
     * for. Tapping step 1100 aims at step 1108, and clipsAreCutCopiedPastedAndDeleted expects the
     * cursor at 1088, the multiple of 64 at or below it.
     */
    private fun tapStep(row: Int, step: Int) = tap(view.headerWidthPx + (step + 8) * view.stepWidthPx, rowY(row))

    /**
     * Taps a track's header and picks an item of its menu: rename, copy, delete, mix, mute, solo.
     */
    private fun trackMenu(row: Int, item: Int): AlertDialog {
        // Tapping the middle of a track's header opens its list dialog and the item is clicked on
        // that list. The dialog returned is whichever is latest afterwards: the item's own dialog
        // when it opens one, otherwise the menu itself.
        tap(view.headerWidthPx / 2, rowY(row))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun ok(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * A depth-first search for the first view of the given class, used for dialog fields the test
     * looks up without an id.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
        else -> null
    }

    /**
     * Polls one mixer slot's meter every 10 ms on the wall clock until the predicate accepts its
     * left and right levels or the timeout passes. Because it waits in real time instead of idling
     * the looper, the engine's output can catch up.
     */
    private fun level(slot: Int, timeoutMs: Long = 10_000, test: (Float, Float) -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val (left, right) = AppAudioEngine.getMixerMeterLevels(slot)
            if (test(left, right)) return true
            Thread.sleep(10)
        }
        return false
    }

    private fun status() = activity.findViewById<TextView>(R.id.tvAudioPatternStatus).text.toString()

    /**
     * All clips of all audio tracks, flattened in track order.
     */
    private fun clips() = pattern.audioTracks.flatMap { it.clips }

    @Test
    fun loadsAnAudioFileIntoTheSelectedTrack() {
        pickAudio(writeTone())

        // At 120 BPM, 2 s is 4 beats, one 1024-step bar, so the clip spans 1024 steps and its
        // source lasts 2000 ms.
        val clip = pattern.audioTracks.single().clips.single()
        assertEquals("tone", clip.name)
        assertEquals(2000L, clip.sourceDurationMs)
        assertEquals(1024, clip.lengthSteps)
        assertEquals("Loaded tone into Track 1", status())
    }

    @Test
    fun tracksAreAddedRenamedCopiedAndDeletedButTheLastIsKept() {
        click(R.id.btnAudioAddTrack)
        assertEquals(listOf("Track 1", "Track 2"), pattern.audioTracks.map { it.name })

        // Menu item 0 is rename; its text field is found by class and filled before OK.
        val rename = trackMenu(1, 0)
        find(rename.window!!.decorView, EditText::class.java)!!.setText("Drums")
        ok(rename)
        // Copy (item 1) opens no confirmation and inserts the copy right after its source, named
        // with a " Copy" suffix.
        trackMenu(1, 1)
        assertEquals(listOf("Track 1", "Drums", "Drums Copy"), pattern.audioTracks.map { it.name })

        // Delete (item 2) asks for confirmation; the two deletes on row 0 remove Track 1 and then
        // Drums, leaving Drums Copy.
        ok(trackMenu(0, 2))
        ok(trackMenu(0, 2))
        assertEquals(listOf("Drums Copy"), pattern.audioTracks.map { it.name })
        // A third delete, on the only track left, is refused without confirmation and the reason
        // appears in the status line.
        trackMenu(0, 2)
        assertEquals(1, pattern.audioTracks.size)
        assertEquals("At least one track must remain", status())
    }

    @Test
    fun trackVolumePanAndOutputInsertAreHeard() {
        pickAudio(writeTone())
        val mix = trackMenu(0, 3)
        // Progress 100 reads as +0.0 dB and progress 0 as hard left, L64; the seek bars write
        // straight into the track's volume and pan.
        mix.findViewById<SeekBar>(R.id.seekTrackVolume)!!.progress = 100
        mix.findViewById<SeekBar>(R.id.seekTrackPan)!!.progress = 0
        val track = pattern.audioTracks.single()
        assertEquals(100 to 0, track.volume to track.pan)
        assertEquals("Volume: +0.0 dB", mix.findViewById<TextView>(R.id.tvTrackVolumeValue)!!.text.toString())
        assertEquals("Pan: L64", mix.findViewById<TextView>(R.id.tvTrackPanValue)!!.text.toString())

        click(R.id.btnAudioPlay)
        // Hard left must put sound on the left meter and exactly 0 on the right.
        assertTrue("hard left pan", level(-1) { left, right -> left > 0.01f && right == 0f })

        // The output label opens a list of destinations; item 1 routes the track to mixer slot
        // index 0, whose meter must then carry the sound.
        mix.findViewById<TextView>(R.id.tvOutputSlotLabel)!!.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        idle()
        assertEquals(0, track.outputMixerSlotIndex)
        assertTrue("no sound on insert 1", level(0) { left, _ -> left > 0.01f })
    }

    @Test
    fun muteAndSoloSilenceTheTrack() {
        pickAudio(writeTone())
        click(R.id.btnAudioAddTrack)
        click(R.id.btnAudioPlay)
        assertTrue(level(-1) { left, _ -> left > 0.01f })

        // Only the first track has a clip, so muting it must silence slot -1 even though the empty
        // second track keeps playing.
        trackMenu(0, 4)
        assertTrue(pattern.audioTracks[0].muted)
        assertTrue("muted track heard", level(-1, 3000) { left, _ -> left < 0.001f })
        trackMenu(0, 4)
        assertTrue(level(-1) { left, _ -> left > 0.01f })
        // Soloing the empty second track must silence the first, unsoloed track.
        trackMenu(1, 5)
        assertTrue(pattern.audioTracks[1].solo)
        assertTrue("track heard beside a solo", level(-1, 3000) { left, _ -> left < 0.001f })
    }

    @Test
    fun clipNamePitchSpeedSourceTempoAndStretchAreEditedAndPlayed() {
        pickAudio(writeTone())
        // Tapping the clip's first step selects it, so the edit dialog applies to it.
        tapStep(0, 0)
        click(R.id.btnAudioEdit)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etAudioName)!!.setText("Lead")
        dialog.findViewById<EditText>(R.id.etAudioPitch)!!.setText("3")
        // Speed 200 halves the clip's length: 1024 steps become 512.
        dialog.findViewById<EditText>(R.id.etAudioSpeed)!!.setText("200")
        ok(dialog)
        val clip = clips().single()
        assertEquals(listOf<Any>("Lead", 3, 200, 512), listOf(clip.name, clip.pitchSemitones, clip.speedPercent, clip.lengthSteps))

        click(R.id.btnAudioEdit)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etAudioSourceBpm)!!.setText("60")
        dialog.findViewById<CompoundButton>(R.id.switchAudioStretch)!!.isChecked = true
        ok(dialog)
        // 512 steps at 120 BPM are 256 at the source's 60; the stretched clip keeps them.
        assertEquals(listOf<Any>(60f, true, 256), listOf(clip.sourceBpm!!, clip.stretchEnabled, clip.lengthSteps))
        // The stretched clip's length no longer follows the project tempo; it stays 256 steps at
        // 90 BPM.
        AppRepository.setBpm(90)
        assertEquals(256, clip.lengthSteps)

        click(R.id.btnAudioPlay)
        assertTrue("processed clip silent", level(-1) { left, _ -> left > 0.01f })

        // Two sources of equal rate and length are processed apart, and a range past the end
        // gives nothing.
        val tone = AudioSampleCache.DecodedSample(44_100, 2, FloatArray(88_200) { sin(it * 0.05).toFloat() * 0.5f }, 44_100)
        // The all-zero copy is processed first with the same rate, length and range. If results
        // were shared on those values alone, the next call would hand back its silence and the
        // non-silent check would fail.
        RubberBandSampleCache.getProcessedSample(tone.copy(pcmStereo = FloatArray(88_200)), 0, 44_100, 44_100, 3)
        assertTrue(RubberBandSampleCache.getProcessedSample(tone, 0, 44_100, 44_100, 3)!!.pcmStereo.any { it > 0.1f })
        // A start of 44,100 leaves nothing of the source to process, and the cache answers null
        // rather than an empty sample.
        assertNull(RubberBandSampleCache.getProcessedSample(tone, 44_100, 44_100, 44_100, 3))
    }

    @Test
    fun quantizeMovesTheSelectedClipToTheSnap() {
        pickAudio(writeTone())
        // The clip's start is set directly and the clip is then selected at step 100; quantize
        // moves it to 128, the nearest snap point.
        clips().single().startStep = 100
        tapStep(0, 100)
        click(R.id.btnAudioQuantize)
        assertEquals(128, clips().single().startStep)
    }

    @Test
    fun clipsAreCutCopiedPastedAndDeleted() {
        pickAudio(writeTone())
        val original = clips().single()
        tapStep(0, 0)
        // Copy leaves the original in place; tapping at 1100 puts the cursor at 1088, where paste
        // adds a clip with a new id.
        click(R.id.btnAudioCopy)
        tapStep(0, 1100)
        assertEquals(1088, view.cursorStep)
        click(R.id.btnAudioPaste)
        val pasted = clips().last()
        assertEquals(2, clips().size)
        assertEquals(1088, pasted.startStep)
        assertNotEquals(original.id, pasted.id)

        // Tapping inside the pasted clip selects it and cut removes it, leaving only the original;
        // the cut clip then pastes at step 2048.
        tapStep(0, 1100)
        click(R.id.btnAudioCut)
        assertEquals(listOf(original.id), clips().map { it.id })
        tapStep(0, 2048)
        click(R.id.btnAudioPaste)
        assertEquals(2048, clips().last().startStep)

        tapStep(0, 0)
        // Once the selected clip is deleted, only the pasted clip at 2048 is left and the
        // selection toolbar is hidden.
        click(R.id.btnAudioDelete)
        assertEquals(listOf(2048), clips().map { it.startStep })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.audioSelectionToolbarScroll).visibility)
    }

    @Test
    fun patternPlaysUntilStopped() {
        pickAudio(writeTone())
        click(R.id.btnAudioPlay)
        // Both meters must rise: the mono clip at default pan reaches left and right.
        assertTrue("no sound while playing", level(-1) { left, right -> left > 0.01f && right > 0.01f })
        click(R.id.btnAudioStop)
        // After stop, both meters must fall under 0.001 within 3 s.
        assertTrue("sound after stop", level(-1, 3000) { left, right -> maxOf(left, right) < 0.001f })
    }

    @Test
    fun patternOnTheArrangerPlaysInTheSong() {
        pickAudio(writeTone())
        // The pattern goes on track 0 from bar 1 for 1024 steps; the arranger is then read back as
        // the song to schedule.
        AppRepository.setArrangerClipsFromView(listOf(SavedArrangerClipData(pattern.id, track = 0, startBar = 1, clipLengthSteps = 1024)))

        // The song is started straight on the engine, with no main screen involved; its meter must
        // pick up the audio pattern's clip.
        AppAudioEngine.startScheduledSong(AppRepository.getArrangerClipsCopy(), AppRepository.patterns, 0f, 2048, 1_953_125L)
        assertTrue("audio pattern silent in the song", level(-1) { left, _ -> left > 0.01f })
        AppAudioEngine.stopScheduledSong()
        assertTrue(level(-1, 3000) { left, _ -> left < 0.001f })
    }

    @Test
    fun unreadableFileAddsNoClip() {
        // A file URI with no file behind it is picked; the editor reports the failure and adds no
        // clip.
        pickAudio(Uri.fromFile(File(folder.root, "missing.wav")))
        assertTrue(clips().isEmpty())
        assertEquals("Could not read this audio file", status())
    }

    @Test
    fun midiPatternIsNotOpened() {
        // The blank project's first pattern is not an audio pattern, so the audio editor finishes
        // during create instead of showing it.
        val intent = Intent(app, AudioPatternEditorActivity::class.java).putExtra("pattern_id", AppRepository.patterns.first().id)
        assertTrue(Robolectric.buildActivity(AudioPatternEditorActivity::class.java, intent).create().get().isFinishing)
    }

    @Test
    fun mixerOpensFromTheEditor() {
        click(R.id.btnAudioMixer)
        // Only the started activity's component is checked.
        assertEquals(MixerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
