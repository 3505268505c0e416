/*
 * Runs the audio engine under Robolectric with a soundfont loaded from a fixed filesystem path:
 * one long note is placed in the first pattern, pattern playback starts, and the mixer meter is
 * polled until it shows sound. After stopping, the meter must fall close to silence within a time
 * limit. @Before builds a blank project and starts the runtime; @After stops both schedulers, so a
 * failed assertion does not leave playback running into the next test.
 */
package com.beldavex.smeseq

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppAudioEngineTest {
    /**
     * The test depends on a soundfont file being present at this path on the machine that runs it.
     */
    private val fluidR3 = "/usr/share/sounds/sf2/FluidR3_GM.sf2"

    @Before
    fun ready() {
        AppRepository.createNewBlankProject()
        AppRuntimeBootstrap.ensureReady(RuntimeEnvironment.getApplication())
    }

    @After
    fun silence() {
        AppAudioEngine.stopScheduledPattern()
        AppAudioEngine.stopScheduledSong()
    }

    private fun pianoPattern(): PatternData {
        // The same path serves as both the Uri and the local copy, so no import copy is made.
        AppRepository.importSoundfont("FluidR3", "file://$fluidR3", fluidR3)
        val pattern = AppRepository.patterns.first()
        // single() fails unless the blank project holds exactly this one soundfont.
        pattern.selectedSoundfontId = AppRepository.getSoundfontsCopy().single().id
        pattern.notes += MidiNoteData(pitch = 60, startStep = 0, lengthSteps = 2048, velocity = 120)
        return pattern
    }

    /**
     * Polls the louder channel every 10 ms until the check passes or the deadline is reached, and
     * returns false on timeout so assertTrue can show its message.
     */
    private fun waitForLevel(slotIndex: Int, timeoutMs: Long, test: (Float) -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val (left, right) = AppAudioEngine.getMixerMeterLevels(slotIndex)
            if (test(maxOf(left, right))) return true
            Thread.sleep(10)
        }
        return false
    }

    @Test
    fun patternLoopSoundsUntilStopped() {
        AppAudioEngine.startScheduledPattern(pianoPattern(), 0f, 2048, 1_000_000L)

        // The threshold for sound (0.01) is ten times the one for silence (0.001).
        assertTrue("no sound while playing", waitForLevel(-1, 10_000) { it > 0.01f })
        AppAudioEngine.stopScheduledPattern()
        assertTrue("sound went on after stop", waitForLevel(-1, 5000) { it < 0.001f })
    }
}
