/*
 * Tests exporting the arranger's song as WAV, MP3 and MIDI, as a whole or per track, through the
 * real export screen. A documents provider keeps every created document as a file in one folder.
 * After a picker result, the test reads back what the screen wrote with the JDK's audio and MIDI
 * readers and checks lengths, formats, peaks and events. Each export builds a fresh screen, clicks
 * the options and answers the picker with a created document or the tree root. It then idles the
 * main looper until the export button is enabled again and returns the status text.
 */
package com.beldavex.smeseq

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.ShortMessage
import javax.sound.sampled.AudioSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Stands for the system's storage behind the document pickers: one folder, documents by name. */
class PickedDocumentsProvider : DocumentsProvider() {
    /**
     * Documents live in filesDir/picked, which is created on every access; a document id is just a
     * file name.
     */
    private val dir get() = File(context!!.filesDir, "picked").apply { mkdirs() }
    override fun onCreate() = true
    /**
     * Creates an empty file under the display name and returns that name as the id, so the created
     * document and the file the test reads share a name. Creating the same name twice gives back
     * the same file.
     */
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        File(dir, displayName).createNewFile()
        return displayName
    }
    /**
     * Any document counts as a child of "root", and of nothing else.
     */
    override fun isChildDocument(parentDocumentId: String, documentId: String) = parentDocumentId == "root"
    /**
     * Opens the file in the mode string the caller passed, parsed by ParcelFileDescriptor.
     */
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, documentId), ParcelFileDescriptor.parseMode(mode))
    /**
     * Root, document and child queries are not supported and throw.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor = throw UnsupportedOperationException()
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor = throw UnsupportedOperationException()
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        throw UnsupportedOperationException()
}

@RunWith(RobolectricTestRunner::class)
class ExportAudioActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Must match the authority the provider is registered under in setUp, because every URI handed
     * to the screen is built on it.
     */
    private val authority = "com.beldavex.smeseq.test.documents"
    private val picked get() = File(context.filesDir, "picked")
    private lateinit var pickerIntent: Intent

    @Before
    fun setUp() {
        // The colon in "Song:A" is replaced in file names, which is why every expected file starts
        // with "Song_A".
        AppRepository.createNewBlankProject("Song:A")
        AppRuntimeBootstrap.ensureReady(context)
        // Removes documents left by earlier tests, so picked.list() sees only this test's files.
        picked.deleteRecursively()
        // Registers the provider under the test authority, exported and guarded by
        // MANAGE_DOCUMENTS for reading and writing.
        Robolectric.buildContentProvider(PickedDocumentsProvider::class.java).create(ProviderInfo().apply {
            authority = this@ExportAudioActivityTest.authority
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
    }

    /**
     * Two tracks with notes (piano 60 and 64 at level 100 on CC 7; program 40 plays 67 and bends
     * up at step 512) and a third track whose pattern is empty.
     */
    private fun twoTrackSong() {
        // 150 BPM gives 0.4 s a beat, so a 1024-step bar of four 256-step beats lasts 1.6 s,
        // 76,800 frames at 48 kHz.
        AppRepository.setBpm(150)
        val piano = AppRepository.patterns.first()
        // Level 100 sent as CC 7 shows up as "cc7 0:100" among the MIDI setup events.
        piano.patchSettings.apply { levelCcMode = "CC7"; level = 100 }
        piano.notes += MidiNoteData(pitch = 60, startStep = 0, lengthSteps = 256, velocity = 110)
        piano.notes += MidiNoteData(pitch = 64, startStep = 512, lengthSteps = 256, velocity = 100)
        // Program 40 shows up as "program 1:40", and the bend to 127 at step 512 shows up as
        // 16383, the 14-bit maximum.
        val strings = AppRepository.createPattern().apply { selectedProgram = 40 }
        strings.notes += MidiNoteData(pitch = 67, startStep = 256, lengthSteps = 512, velocity = 90)
        strings.controllerLanes[ControllerDefinitions.PITCH_BEND.id] = mutableListOf(ControllerPointData(step = 512, value = 127))
        // The empty pattern on track 2 yields neither a stem nor a MIDI track.
        val empty = AppRepository.createPattern()
        AppRepository.setArrangerClipsFromView(listOf(
            SavedArrangerClipData(piano.id, 0, 0),
            SavedArrangerClipData(strings.id, 1, 0),
            SavedArrangerClipData(empty.id, 2, 0),
        ))
    }

    /**
     * Checks the choices on a fresh screen, presses Export, answers the picker (after the screen is
     * recreated, if asked) and waits for the end.
     */
    private fun export(vararg choices: Int, recreate: Boolean = false): String {
        // A new screen per call, so options clicked for an earlier export don't carry over.
        val controller = Robolectric.buildActivity(ExportAudioActivity::class.java, Intent(context, ExportAudioActivity::class.java)).setup()
        var activity = controller.get()
        choices.forEach { activity.findViewById<RadioButton>(it).performClick() }
        activity.findViewById<Button>(R.id.btnExport).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        pickerIntent = request.intent
        // A tree request means per-track output and is answered with the tree of "root"; any other
        // request is a single file, created under the MIME type and title the screen suggested.
        val picked = if (pickerIntent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
            DocumentsContract.buildTreeDocumentUri(authority, "root")
        } else {
            DocumentsContract.createDocument(context.contentResolver, DocumentsContract.buildDocumentUri(authority, "root"),
                pickerIntent.type!!, pickerIntent.getStringExtra(Intent.EXTRA_TITLE)!!)
        }
        // Recreating the screen between request and result checks that a pending export survives a
        // configuration change.
        if (recreate) activity = controller.recreate().get()
        // Looked up after any recreation, so it is the button of the screen that receives the
        // result.
        val btnExport = activity.findViewById<Button>(R.id.btnExport)
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(picked))
        // The button coming back enabled marks the end of the export. The loop waits up to 60 s of
        // real time and idles the main looper every 20 ms so posted completion work runs.
        val deadline = System.currentTimeMillis() + 60_000
        while (!btnExport.isEnabled && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return activity.findViewById<TextView>(R.id.tvExportStatus).text.toString()
    }

    private fun file(name: String) = File(picked, name)

    /** Frames of 16-bit stereo 48 kHz PCM, after checking the header; and the peak sample from a frame on. */
    private fun wav(name: String, fromFrame: Int = 0): Pair<Long, Int> {
        val stream = AudioSystem.getAudioInputStream(file(name))
        val format = stream.format
        // Sample rate, bits and channels come from the JDK's parser; the checks below read the raw
        // header bytes.
        assertEquals(listOf(48000f, 16, 2), listOf(format.sampleRate, format.sampleSizeInBits, format.channels))
        val header = ByteBuffer.wrap(file(name).readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        // Bytes 12 to 15 must be the fmt chunk id, right after "RIFF", its size and "WAVE".
        assertEquals("fmt ", String(header.array(), 12, 4))
        // The RIFF size at byte 4 counts everything after the first 8 bytes.
        assertEquals(file(name).length() - 8, header.getInt(4).toLong())
        val samples = ByteBuffer.wrap(stream.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Samples are interleaved left and right, so frame n starts at short index 2n; the peak is
        // the largest absolute sample from there on.
        val peak = (fromFrame * 2 until samples.limit()).maxOf { Math.abs(samples.get(it).toInt()) }
        // frameLength is the data length divided by the 4 bytes of a stereo 16-bit frame.
        return stream.frameLength to peak
    }

    /** Walks the MPEG-1 Layer III frames (48 kHz) to the end of the file; returns their count. */
    private fun mp3Frames(name: String): Int {
        val bytes = file(name).readBytes()
        var pos = 0
        var frames = 0
        while (pos < bytes.size) {
            // Each frame starts with all-ones sync bits followed by the version and layer bits for
            // MPEG-1 Layer III, which gives 0xFA or 0xFB once the protection bit is masked off.
            val b2 = bytes[pos + 2].toInt() and 0xFF
            assertTrue(bytes[pos].toInt() and 0xFF == 0xFF && bytes[pos + 1].toInt() and 0xFE == 0xFA)
            // Sample-rate index 1 of MPEG-1 means 48 kHz.
            assertEquals(1, (b2 ushr 2) and 3)
            // Frame length in bytes is 144 × bitrate × 1000 / 48000 plus the padding bit, with the
            // bitrate in kbps taken from the table by the header's top four bits; at 128 kbps that
            // is 384 bytes.
            pos += 144 * intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)[b2 ushr 4] * 1000 / 48000 + ((b2 ushr 1) and 1)
            frames++
        }
        // The frames must end exactly at the end of the file, so a trailing tag or a cut-off frame
        // fails the check.
        assertEquals(bytes.size, pos)
        return frames
    }

    /** Each note-on as "channel:pitch@tick", per track. */
    private fun midi(name: String): List<List<String>> = MidiSystem.getSequence(file(name)).tracks.map { track ->
        (0 until track.size()).map(track::get).mapNotNull { e ->
            (e.message as? ShortMessage)?.takeIf { it.command == ShortMessage.NOTE_ON && it.data2 > 0 }
                ?.let { "${it.channel}:${it.data1}@${e.tick}" }
        }
    }

    /** Tempo, programs, CC 7 and pitch bends away from the centre, in file order. */
    private fun setup(name: String): List<String> = MidiSystem.getSequence(file(name)).tracks.flatMap { track ->
        (0 until track.size()).map { track[it].message }.mapNotNull { m ->
            when {
                // The tempo meta event 0x51 carries microseconds per quarter as three big-endian
                // bytes; 60,000,000 / 150 BPM gives 400000.
                m is MetaMessage && m.type == 0x51 -> "tempo " + m.data.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
                m is ShortMessage && m.command == ShortMessage.PROGRAM_CHANGE -> "program ${m.channel}:${m.data1}"
                m is ShortMessage && m.command == ShortMessage.CONTROL_CHANGE && m.data1 == 7 -> "cc7 ${m.channel}:${m.data2}"
                // Pitch-bend data holds the low 7 bits in data1 and the high 7 bits in data2, so
                // 127 and 127 make 16383; events with a high byte of 64 are at or near the centre
                // and are skipped.
                m is ShortMessage && m.command == ShortMessage.PITCH_BEND && m.data2 != 64 -> "bend ${m.channel}:${m.data1 or (m.data2 shl 7)}"
                else -> null
            }
        }
    }

    @Test
    fun fullSongToWavKeepsOrCutsTheTail() {
        twoTrackSong()
        // With no option clicked, the screen exports the whole song as WAV with the tail kept.
        assertEquals("全曲 WAV 导出完成", export())
        // The suggested title is the project name with its colon replaced.
        assertEquals("Song_A.wav", pickerIntent.getStringExtra(Intent.EXTRA_TITLE))
        val (keptFrames, keptPeak) = wav("Song_A.wav")
        // Deleted so that the second export starts from no file.
        file("Song_A.wav").delete()
        export(R.id.rbCutTail)
        val (cutFrames, cutPeak) = wav("Song_A.wav")
        // One bar at 150 BPM is 1.6 s; the kept tail adds 2 s.
        assertEquals(76_800L, cutFrames)
        // 96,000 frames are the 2 s tail at 48 kHz.
        assertEquals(cutFrames + 96_000L, keptFrames)
        assertTrue("silent: $keptPeak / $cutPeak", keptPeak > 500 && cutPeak > 500)

        // Trimmed to its second bar, a clip's CC 7 lane moves with its notes: full at the start,
        // down to 0 half-way.
        val piano = AppRepository.patterns.first()
        // With offset 1024 and length 1024, the clip plays the pattern's second bar from bar 0.
        // The note at step 1024 starts the export, and the CC 7 lane reaches 0 at step 1536, 512
        // steps or 0.8 s into the clip, which is frame 38,400.
        piano.notes.clear()
        piano.notes += MidiNoteData(pitch = 60, startStep = 1024, lengthSteps = 1024, velocity = 110)
        piano.controllerLanes[ControllerDefinitions.VOLUME.id] = mutableListOf(ControllerPointData(step = 1024, value = 127), ControllerPointData(step = 1536, value = 0))
        AppRepository.setArrangerClipsFromView(listOf(SavedArrangerClipData(piano.id, 0, 0, clipOffsetSteps = 1024, clipLengthSteps = 1024)))
        export(R.id.rbCutTail)
        assertTrue(wav("Song_A.wav").second > 500)
        // From frame 40,000, past the point where the lane reaches 0, the peak must stay under 50.
        assertTrue(wav("Song_A.wav", fromFrame = 40_000).second < 50)
    }

    @Test
    fun stemsToWavOneFilePerTrackWithNotes() {
        twoTrackSong()
        // Only the two tracks with notes get stems; the empty third track is left out.
        assertEquals("分轨 WAV 导出完成，共 2", export(R.id.rbStemExport))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pickerIntent.action)
        assertEquals(setOf("Song_A_Track_1.wav", "Song_A_Track_2.wav"), picked.list()!!.toSet())
        listOf("Song_A_Track_1.wav", "Song_A_Track_2.wav").forEach { name ->
            val (frames, peak) = wav(name)
            // Each stem is 76,800 frames, the one bar at 150 BPM.
            assertEquals(76_800L, frames)
            assertTrue("$name is silent", peak > 500)
        }
    }

    @Test
    fun fullSongAndStemsToMp3() {
        twoTrackSong()
        // The full-song MP3 export runs with the screen recreated between request and result.
        assertEquals("全曲 MP3 导出完成", export(R.id.rbMp3, recreate = true))
        assertEquals("audio/mpeg", pickerIntent.type)
        // 3.6 s of 1152-sample frames, give or take the encoder's delay and padding.
        assertTrue(mp3Frames("Song_A.mp3") in 150..154)
        assertEquals("分轨 MP3 导出完成，共 2", export(R.id.rbMp3, R.id.rbStemExport))
        // A stem holds the 1.6 s bar: 76,800 / 1152 is about 66.7 frames, so 67 to 71 allows for
        // delay and padding.
        assertTrue(mp3Frames("Song_A_Track_1.mp3") in 67..71)
        assertTrue(mp3Frames("Song_A_Track_2.mp3") in 67..71)
    }

    @Test
    fun midiType0Type1AndSeparateFiles() {
        twoTrackSong()
        // Type 0 puts everything in one track, with the piano on channel 0 and the strings on
        // channel 1.
        assertEquals("MIDI Type 0", export(R.id.rbMidi, R.id.rbMidiType0))
        assertEquals(0, MidiSystem.getMidiFileFormat(file("Song_A_Type0.mid")).type)
        // 480 ticks per quarter, 256 steps per quarter.
        assertEquals(listOf(listOf("0:60@0", "1:67@480", "0:64@960")), midi("Song_A_Type0.mid"))
        // The setup events are the tempo and, for each channel, CC 7 followed by the program, then
        // the strings' bend; the strings get CC 7 at 127 even though their pattern sets no level.
        assertEquals(listOf("tempo 400000", "cc7 0:100", "program 0:0", "cc7 1:127", "program 1:40", "bend 1:16383"), setup("Song_A_Type0.mid"))

        assertEquals("MIDI Type 1", export(R.id.rbMidi))
        assertEquals(1, MidiSystem.getMidiFileFormat(file("Song_A_Type1.mid")).type)
        // Type 1 has a first track with no notes, then one track for each arranger track that has
        // notes.
        assertEquals(listOf(emptyList(), listOf("0:60@0", "0:64@960"), listOf("1:67@480")), midi("Song_A_Type1.mid"))
        assertEquals(listOf("tempo 400000", "cc7 0:100", "program 0:0", "cc7 1:127", "program 1:40", "bend 1:16383"), setup("Song_A_Type1.mid"))

        // Separate files writes one .mid per track with notes into the picked tree.
        assertEquals("分轨 MIDI 导出完成，共 2", export(R.id.rbMidi, R.id.rbMidiSeparateFiles))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pickerIntent.action)
        assertEquals(listOf(listOf("0:60@0", "0:64@960")), midi("Song_A_Track_1.mid"))
        assertEquals(listOf(listOf("0:67@480")), midi("Song_A_Track_2.mid"))
        // Alone in its file, the strings track is moved to channel 0.
        assertEquals(listOf("tempo 400000", "cc7 0:127", "program 0:40", "bend 0:16383"), setup("Song_A_Track_2.mid"))

        // A clip trimmed to the second half of its pattern exports that half, from the clip's start.
        AppRepository.setArrangerClipsFromView(listOf(SavedArrangerClipData(AppRepository.patterns.first().id, 0, 1, clipOffsetSteps = 512, clipLengthSteps = 512)))
        assertEquals("MIDI Type 1", export(R.id.rbMidi))
        assertEquals(listOf(emptyList(), listOf("0:64@1920")), midi("Song_A_Type1.mid"))
    }

    @Test
    fun oggAndAnEmptyProjectAnswerWithTheirErrors() {
        twoTrackSong()
        // The OGG choice still asks the picker for an audio/ogg document before failing with its
        // message.
        assertEquals("导出失败：OGG 目前还没有接入。", export(R.id.rbOgg))
        assertEquals("audio/ogg", pickerIntent.type)
        // A new blank project has nothing on the arranger, so the full export and the stem export
        // each fail with their own message.
        AppRepository.createNewBlankProject("Song:A")
        assertEquals("导出失败：当前没有可导出的 Arranger 内容。", export())
        assertEquals("导出失败：当前 Arranger 没有可导出的 MIDI 内容。", export(R.id.rbStemExport))
    }
}
