/*
 * Drives MixerActivity under Robolectric against the shared AppRepository and the live
 * AppAudioEngine. Each test starts from a blank project and, for the audio checks, starts a
 * scheduled pattern routed to one mixer slot before opening the screen. It then clicks strip
 * buttons, long-press menu entries and dialog buttons, and reads either the strips' meter labels
 * or repository state. Slot -1 is master, and the strip helper maps it to the container's first
 * child, with inserts following. Audio checks sleep in real time so the engine can render, then
 * advance the main looper so the screen's meter refresh runs.
 */
package com.beldavex.smeseq

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MixerActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProject() {
        // AppRepository is shared across tests, so resetting it keeps inserts, effects and routes
        // from one test out of the next.
        AppRepository.createNewBlankProject()
    }

    @After
    fun stop() = AppAudioEngine.stopScheduledPattern()

    /**
     * setup() runs the activity through create, start and resume, so its views are built and bound
     * before the test touches them.
     */
    private fun open() = Robolectric.buildActivity(MixerActivity::class.java, Intent(context, MixerActivity::class.java)).setup().get()

    /**
     * Master (-1) is child 0 of the container and insert n is child n + 1; for example, insert 2
     * is child 3.
     */
    private fun strip(mixer: MixerActivity, slotIndex: Int) =
        mixer.findViewById<LinearLayout>(R.id.mixerChannelContainer).getChildAt(slotIndex + 1) as LinearLayout

    /**
     * Depth-first search in child order that also tests the root itself, returning the first view
     * of the given class that passes the test, or null.
     */
    private fun <T : View> find(view: View, type: Class<T>, test: (T) -> Boolean = { true }): T? = when {
        type.isInstance(view) && test(type.cast(view)!!) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type, test) }
        else -> null
    }

    /**
     * Clicks the first button in the strip whose text is exactly the label; the !! throws if the
     * strip has no such button.
     */
    private fun button(mixer: MixerActivity, slotIndex: Int, label: String) =
        find(strip(mixer, slotIndex), Button::class.java) { it.text == label }!!.performClick()

    /**
     * The strip's third child is its meter text; the asserts treat "-inf" as silence and any other
     * text as signal.
     */
    private fun meterLabel(mixer: MixerActivity, slotIndex: Int) = (strip(mixer, slotIndex).getChildAt(2) as TextView).text.toString()

    /**
     * Lets the engine render for a while, then lets the screen's meter refresh run.
     */
    private fun playFor(ms: Long) {
        Thread.sleep(ms)
        // Moves the main looper's clock forward 100 ms, so that delayed main-thread tasks such as
        // the meter refresh run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun playOnInsert(slotIndex: Int) {
        // Brings the runtime up before the engine is started, since the engine is used directly
        // here without any activity.
        AppRuntimeBootstrap.ensureReady(context)
        val pattern = AppRepository.patterns.first()
        // The note's length of 4096 steps matches the 4096 passed to startScheduledPattern, and
        // velocity 127 is the MIDI maximum, so the meters have signal to show.
        pattern.notes += MidiNoteData(pitch = 60, startStep = 0, lengthSteps = 4096, velocity = 127)
        AppRepository.setPatternChannelOutput(pattern, pattern.channels.first().id, slotIndex)
        AppAudioEngine.startScheduledPattern(pattern, 0f, 4096, 1_000_000L)
    }

    private fun answerList(item: Int) {
        // Clicks an entry in the most recent dialog's list, then drains the main looper so any
        // work the click posts runs before the next step.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().listView).performItemClick(item)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun answer(text: String? = null) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // When text is given, it goes into the first EditText found in the dialog before the
        // positive button is pressed.
        text?.let { find(dialog.window!!.decorView, EditText::class.java)!!.setText(it) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun channelOnAnInsertIsHeardThroughItsFaderMuteAndSolo() {
        // A copy of the pattern, left on master, does not take over the original's routing.
        AppRepository.copyPattern(AppRepository.patterns.first().id)
        // The original pattern's first channel goes to insert 2, and both that insert's meter and
        // master's meter should show signal, so the insert feeds master.
        playOnInsert(2)
        val mixer = open()
        playFor(600)
        assertTrue(meterLabel(mixer, 2) != "-inf")
        assertTrue(meterLabel(mixer, -1) != "-inf")

        // With insert 2 muted, master has no other source left and reads "-inf"; the second click
        // on M unmutes it.
        button(mixer, 2, "M")
        playFor(300)
        assertEquals("-inf", meterLabel(mixer, -1))
        button(mixer, 2, "M")
        // Soloing insert 5, which nothing plays into, silences insert 2, so solo on another insert
        // silences insert 2 even at its own meter.
        button(mixer, 5, "S")
        playFor(300)
        assertEquals("-inf", meterLabel(mixer, 2))
        button(mixer, 5, "S")

        // Calls the master fader's change callback directly with 0.
        find(strip(mixer, -1), MixerFaderView::class.java)!!.onValueChanged!!(0)
        playFor(300)
        // Insert 2 still meters while master is silent, so the insert's meter reads signal that
        // master's fader does not affect.
        assertTrue(meterLabel(mixer, 2) != "-inf")
        assertEquals("-inf", meterLabel(mixer, -1))
    }

    @Test
    fun soloedInsertIsHeardThroughMasterWhileMastersOwnSoundIsNot() {
        // The channel plays straight into master (-1) while insert 2 is soloed, so master's own
        // sound is cut and its meter reads "-inf".
        playOnInsert(-1)
        val mixer = open()
        button(mixer, 2, "S")
        playFor(600)
        assertEquals("-inf", meterLabel(mixer, -1))

        AppAudioEngine.stopScheduledPattern()
        // The solo on insert 2 is still set; now the channel plays through that soloed insert, so
        // both the insert and master carry signal.
        playOnInsert(2)
        playFor(600)
        assertTrue(meterLabel(mixer, 2) != "-inf")
        assertTrue(meterLabel(mixer, -1) != "-inf")
    }

    @Test
    fun insertsAreAddedRenamedMovedClonedAndDeleted() {
        val mixer = open()
        val count = AppRepository.getMixerInsertCount()
        // The add button appends one insert, so the count grows by exactly one.
        mixer.findViewById<View>(R.id.addChannelStrip).performClick()
        assertEquals(count + 1, AppRepository.getMixerInsertCount())

        strip(mixer, 0).performLongClick()
        answerList(0)
        // The first menu entry renames the insert to the typed text.
        answer("Drums")
        strip(mixer, 0).performLongClick()
        answerList(1)
        // The second menu entry moves the insert; the typed "3" is a one-based position, which
        // puts Drums at index 2.
        answer("3")
        assertEquals("Drums", AppRepository.getMixerInsertName(2))
        // A channel on the insert after Drums stays on it when Drums is cloned.
        val channel = AppRepository.patterns.first().channels.first()
        AppRepository.setPatternChannelOutput(AppRepository.patterns.first(), channel.id, 3)
        strip(mixer, 2).performLongClick()
        // The third menu entry clones Drums into index 3, right after it, which pushes the channel
        // routed to 3 on to 4.
        answerList(2)
        assertEquals(UiNaming.copiedName("Drums"), AppRepository.getMixerInsertName(3))
        assertEquals(4, channel.outputMixerSlotIndex)
        strip(mixer, 2).performLongClick()
        // The fifth menu entry removes insert 2: the count falls back to count + 1, and the clone
        // slides down into index 2.
        answerList(4)
        assertEquals(count + 1, AppRepository.getMixerInsertCount())
        assertEquals(UiNaming.copiedName("Drums"), AppRepository.getMixerInsertName(2))
    }

    @Test
    fun effectsAreAddedMovedDeletedAndTheirChainCopied() {
        val mixer = open()
        // Clicking a strip selects that insert, so the effect bar below adds to insert 0.
        strip(mixer, 0).performClick()
        // Each pair gives a row in the category list and a row in the effect-name list of the
        // picker dialog.
        listOf(0 to 0, 0 to 1, 0 to 2, 1 to 0).forEach { (category, effect) ->
            mixer.findViewById<View>(R.id.addEffectBar).performClick()
            val picker = ShadowAlertDialog.getLatestAlertDialog()
            shadowOf(picker.findViewById<ListView>(R.id.listEffectTypes)).performItemClick(category)
            shadowOf(picker.findViewById<ListView>(R.id.listEffectNames)).performItemClick(effect)
            answer()
        }
        assertEquals(listOf("Reverb", "Early Reflection", "Tape Delay", "Vol/Pan"), AppRepository.getMixerEffects(0).map { it.name })

        val effects = mixer.findViewById<LinearLayout>(R.id.effectsListContainer)
        // Child 0 of the effects list is not an effect, so effect i is child i + 1; child 4 is
        // Vol/Pan, which the second entry moves to position 1.
        effects.getChildAt(4).performLongClick()
        answerList(1)
        answer("1")
        // After the move, the order is Vol/Pan, Reverb, Early Reflection, Tape Delay; child 2 is
        // Reverb, and the first entry removes it.
        effects.getChildAt(2).performLongClick()
        answerList(0)
        assertEquals(listOf("Vol/Pan", "Early Reflection", "Tape Delay"), AppRepository.getMixerEffects(0).map { it.name })

        strip(mixer, 0).performLongClick()
        // The fourth entry on insert 0, followed by the fifth entry on insert 1, leaves insert 1
        // with an identical chain.
        answerList(3)
        strip(mixer, 1).performLongClick()
        answerList(4)
        assertEquals(listOf("Vol/Pan", "Early Reflection", "Tape Delay"), AppRepository.getMixerEffects(1).map { it.name })
    }

    @Test
    fun editedEffectParameterIsHeard() {
        AppRepository.addMixerEffect(0, "Level", "Vol/Pan")
        playOnInsert(0)
        val mixer = open()
        strip(mixer, 0).performClick()
        // Clicking an effect row starts EffectEditorActivity; the test builds it from the intent
        // the mixer started, because Robolectric does not launch it.
        mixer.findViewById<LinearLayout>(R.id.effectsListContainer).getChildAt(1).performClick()
        val editor = Robolectric.buildActivity(EffectEditorActivity::class.java, shadowOf(mixer).nextStartedActivity).setup().get()
        assertEquals("Vol/Pan", editor.findViewById<TextView>(R.id.tvEffectEditorTitle).text.toString())
        playFor(600)
        // Before the edit, the Vol/Pan effect passes the note, so insert 0's first meter level is
        // above 0.01.
        assertTrue(AppAudioEngine.getMixerMeterLevels(0).first > 0.01f)

        // fromUser = true makes the fader act as if dragged, so the change goes through the
        // editor's save path.
        find(editor.findViewById(R.id.effectParameterContainer), VerticalMixerFaderView::class.java)!!.setValue(0, fromUser = true)
        playFor(300)

        assertEquals(0, AppRepository.getMixerEffect(0, 0)!!.volume)
        // With the effect's volume stored as 0, the insert's level drops to exactly 0.
        assertEquals(0f, AppAudioEngine.getMixerMeterLevels(0).first)
    }
}
