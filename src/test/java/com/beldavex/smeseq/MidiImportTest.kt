/*
 * Builds a one-track MIDI file in memory, writes it to the app cache, then sends it through
 * MidiImportManager.parse and importIntoRepository into a new project. The file holds a tempo
 * event, a program change and notes on two MIDI channels. The assertions then check what lands in
 * AppRepository and the returned pattern: the tempo, the note count, one pattern channel per MIDI
 * channel, and each note's pitch, start step, length and program.
 */
package com.beldavex.smeseq

import android.net.Uri
import java.io.File
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiEvent
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence
import javax.sound.midi.ShortMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MidiImportTest {
    /**
     * A getter rather than a stored value, so each access asks Robolectric for the application of
     * the test that is currently running.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun midiFileImportsAsChannelsAndNotesWithItsTempo() {
        // 150 bpm; channel 0 plays two quarter notes, channel 9 one drum hit on beat 2.
        val sequence = Sequence(Sequence.PPQ, 480)
        val track = sequence.createTrack()
        // Tempo meta events store microseconds per quarter note: 60,000,000 / 150 = 400,000.
        val microsPerQuarter = 60_000_000 / 150
        // Meta type 0x51 carries the tempo as three bytes, high byte first; each shift followed by
        // toByte keeps the next eight bits.
        track.add(MidiEvent(MetaMessage(0x51, byteArrayOf((microsPerQuarter shr 16).toByte(), (microsPerQuarter shr 8).toByte(), microsPerQuarter.toByte()), 3), 0))
        track.add(MidiEvent(ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 24, 0), 0))
        // Each note lasts exactly one 480-tick quarter, and the second note starts on the tick
        // where the first one ends.
        listOf(60 to 0L, 64 to 480L).forEach { (pitch, tick) ->
            track.add(MidiEvent(ShortMessage(ShortMessage.NOTE_ON, 0, pitch, 100), tick))
            track.add(MidiEvent(ShortMessage(ShortMessage.NOTE_OFF, 0, pitch, 0), tick + 480))
        }
        // The drum hit runs from tick 480 to tick 600, which is 120 ticks or a sixteenth at 480
        // PPQ; only its start is asserted.
        track.add(MidiEvent(ShortMessage(ShortMessage.NOTE_ON, 9, 36, 110), 480))
        track.add(MidiEvent(ShortMessage(ShortMessage.NOTE_OFF, 9, 36, 0), 600))
        val file = File(context.cacheDir, "two_channels.mid")
        // Written as file type 0, so every event stays on the single track created above.
        MidiSystem.write(sequence, 0, file)

        val parsed = MidiImportManager.parse(context, Uri.fromFile(file), file.name)
        val result = MidiImportManager.importIntoRepository(
            parsed,
            MidiImportManager.ImportSelection(importAllTracks = true, selectedTrackIndex = null, importAllChannels = true, selectedChannels = emptySet()),
            createNewProjectFirst = true
        )

        assertEquals(150, AppRepository.getBpm())
        assertEquals(3, result.importedNoteCount)
        val channels = result.targetPattern.channels
        assertEquals(2, channels.size)
        // Going by these values, one 480-tick quarter becomes 256 steps, so tick 480 lands on step
        // 256 and each quarter-length note is 256 steps long.
        assertEquals(listOf(60 to 0, 64 to 256), channels[0].notes.map { it.pitch to it.startStep })
        assertEquals(listOf(256, 256), channels[0].notes.map { it.lengthSteps })
        // The program change sent on MIDI channel 0 becomes the first pattern channel's selected
        // program.
        assertEquals(24, channels[0].selectedProgram)
        assertEquals(listOf(36 to 256), channels[1].notes.map { it.pitch to it.startStep })
    }
}
