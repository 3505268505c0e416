/*
 * Drives the soundfont manager activity under Robolectric through adding a soundfont with the
 * document picker, listing it with its preset count, playing a note with it and deleting it.
 * Adding copies the bundled default soundfont into TestDocumentsProvider's folder as Mini.sf2,
 * then answers the activity's picker request with that content Uri. The added file therefore has
 * the same 256 presets as the default. Results are read from the list rows, the status text and
 * AppRepository.
 */
package com.beldavex.smeseq

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SoundfontManagerActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProject() {
        AppRepository.createNewBlankProject()
    }

    private fun open() = Robolectric.buildActivity(SoundfontManagerActivity::class.java, Intent(context, SoundfontManagerActivity::class.java)).setup().get()

    private fun rows(activity: Activity): List<String> {
        val list = activity.findViewById<ListView>(R.id.listSoundfonts)
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
    }

    /**
     * Picks a copy of the bundled soundfont, named Mini.sf2, with the document picker.
     */
    private fun addMini(activity: Activity) {
        context.assets.open("midi/default.sf2").use { input -> File(TestDocumentsProvider.root, "Mini.sf2").outputStream().use(input::copyTo) }
        activity.findViewById<Button>(R.id.btnAddSoundfont).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(TestDocumentsProvider.uriFor("Mini.sf2")))
    }

    @Test
    fun listsTheDefaultAndAnAddedSoundfontWithPresetCounts() {
        val activity = open()
        // Before anything is added, only the built-in default is listed. As single() on the next
        // use shows, it is not among the project's soundfonts.
        assertEquals(listOf("Default SoundFont (default) · 256 presets"), rows(activity))

        addMini(activity)

        assertEquals("Mini.sf2 · 256 presets", rows(activity)[1])
        val added = AppRepository.getSoundfontsCopy().single()
        // The picked file is copied under the app's files folder rather than kept as a content
        // Uri.
        assertTrue(File(added.localPath!!).path.startsWith(context.filesDir.path))
        assertEquals("Added Mini.sf2 with 256 presets", activity.findViewById<TextView>(R.id.tvSoundfontStatus).text.toString())
    }

    @Test
    fun addedSoundfontPlays() {
        addMini(open())
        val path = AppRepository.getResolvedSoundfontPath(AppRepository.getSoundfontsCopy().single().id)

        // The path is resolved from the added soundfont's id, so the engine plays the note with
        // Mini.
        AppAudioEngine.noteOn("sfm", 69, 127, 0, 64, 127, path, 0, PatchSettingsData(channelVolume = 127))

        val deadline = System.currentTimeMillis() + 5000
        // Polls the level read with index -1 every 10 ms for up to 5 seconds, so a level that
        // rises some time after noteOn returns still passes. noteOff runs before the final check
        // either way.
        while (AppAudioEngine.getMixerMeterLevels(-1).first < 0.01f && System.currentTimeMillis() < deadline) Thread.sleep(10)
        AppAudioEngine.noteOff("sfm")
        assertTrue(AppAudioEngine.getMixerMeterLevels(-1).first >= 0.01f)
    }

    @Test
    fun deletesAfterConfirmingButNeverTheDefault() {
        val activity = open()
        addMini(activity)
        val mini = AppRepository.getSoundfontsCopy().single()
        val pattern = AppRepository.patterns.first()
        val channel = pattern.channels.first()
        // Pointing the channel at Mini means deleting Mini must clear this reference.
        channel.selectedSoundfontId = mini.id
        // The open pattern editor shows the channel on Mini, with a note not yet committed.
        pattern.selectedSoundfontId = mini.id
        pattern.notes += MidiNoteData(pitch = 60, startStep = 0, lengthSteps = 256, velocity = 100)
        val list = activity.findViewById<ListView>(R.id.listSoundfonts)

        // Row 0 is the default. Tapping it shows a status message instead of a delete dialog, so
        // both rows remain.
        shadowOf(list).performItemClick(0)
        assertEquals("The default soundfont cannot be deleted", activity.findViewById<TextView>(R.id.tvSoundfontStatus).text.toString())
        assertEquals(2, rows(activity).size)

        // Tapping the added row asks for confirmation, and idling the looper lets the delete
        // finish.
        shadowOf(list).performItemClick(1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, rows(activity).size)
        assertTrue(AppRepository.getSoundfontsCopy().isEmpty())
        // Deleting clears the channel's reference to the removed soundfont.
        assertNull(channel.selectedSoundfontId)
        // The uncommitted note is still there, so deleting must not reset the open pattern.
        assertEquals(listOf(60), pattern.notes.map { it.pitch })
    }
}
