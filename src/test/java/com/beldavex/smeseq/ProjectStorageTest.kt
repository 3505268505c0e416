/*
 * Checks that a project survives saving and loading through ProjectStorageManager, and that an
 * old-format JSON file is converted when imported. The round-trip test fills a project with a
 * note, a controller point, a layer channel, an arranger clip and mixer settings. It then saves
 * the project, swaps in a blank one, loads the file back and compares each value. The legacy test
 * writes raw JSON to the cache folder and imports it by file Uri.
 */
package com.beldavex.smeseq

import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectStorageTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProject() {
        // Each test starts from a new project named Round Trip, the name the round trip expects
        // back.
        AppRepository.createNewBlankProject("Round Trip")
    }

    @Test
    fun savedProjectLoadsBackWithItsPatternsChannelsClipsAndMixer() {
        val pattern = AppRepository.patterns.first()
        // The note is added to the pattern's own list but checked on its first channel after
        // loading, so the round trip is expected to place it there.
        pattern.notes += MidiNoteData(pitch = 64, startStep = 256, lengthSteps = 128, velocity = 90)
        pattern.controllerLanes[ControllerDefinitions.PAN_STORAGE_ID] = mutableListOf(ControllerPointData(step = 0, value = 20))
        val layer = AppRepository.createLayerChannel(pattern)
        // The layer mixes the pattern's first channel at level 50 and, on the next line, sends its
        // output to mixer slot 2.
        AppRepository.setLayerMembers(pattern, layer.id, listOf(LayerMemberData(pattern.channels.first().id, 50)))
        AppRepository.setPatternChannelOutput(pattern, layer.id, 2)
        // The clip sits on track 1 at bar 2. After loading it resolves to step 2048, which is 2 ×
        // 1024, the fine grid's steps per bar asserted in the legacy test.
        AppRepository.setArrangerClipsFromView(listOf(SavedArrangerClipData(pattern.id, track = 1, startBar = 2)))
        AppRepository.renameMixerInsert(2, "Drums")
        AppRepository.addMixerEffect(2, "Room/Space", "Reverb")
        // The decay is changed after the effect is added, so the file must carry 99 rather than
        // whatever value the effect started with.
        AppRepository.getMixerEffect(2, 0)!!.decay = 99
        AppRepository.setMasterVolume(90)
        AppRepository.setBpm(133)

        val fileName = ProjectStorageManager.saveProject(context, AppRepository.exportCurrentProject())
        // Loading into a blank project shows that the values come from the file, not from state
        // left in memory.
        AppRepository.createNewBlankProject()
        // The !! fails the test at once if loadProject gives null.
        AppRepository.importCurrentProject(ProjectStorageManager.loadProject(context, fileName)!!)

        assertEquals("Round Trip", AppRepository.getCurrentProjectName())
        assertEquals(133, AppRepository.getBpm())
        val loaded = AppRepository.getPatternById(pattern.id)
        assertNotNull(loaded)
        val instrument = loaded!!.channels.first()
        assertEquals(listOf(64 to 256), instrument.notes.map { it.pitch to it.startStep })
        assertEquals(20, instrument.controllerLanes[ControllerDefinitions.PAN_STORAGE_ID]!!.single().value)
        // Exactly one channel must be a layer, since single throws otherwise.
        val loadedLayer = loaded.channels.single { it.isLayer() }
        assertEquals(2, loadedLayer.outputMixerSlotIndex)
        assertEquals(listOf(instrument.id to 50), loadedLayer.layerMembers.map { it.channelId to it.mixLevel })
        assertEquals(listOf(Triple(pattern.id, 1, 2048)), AppRepository.getArrangerClipsCopy().map { Triple(it.patternId, it.track, it.resolvedStartStep()) })
        assertEquals("Drums", AppRepository.getMixerInsertName(2))
        assertEquals(99, AppRepository.getMixerEffect(2, 0)!!.decay)
        assertEquals(90, AppRepository.getMasterVolume())
    }

    @Test
    fun legacySixteenStepProjectIsMigratedToTheFineGrid() {
        val file = File(context.cacheDir, "old.json")
        // The old format has no stepsPerBar or velocity and counts positions on a 16-step bar.
        file.writeText(
            """{"name":"Old","bpm":100,"patterns":[{"id":"p1","name":"A","channels":[{"id":"c1","name":"Piano",""" +
                """"notes":[{"id":"n1","pitch":60,"startStep":4,"lengthSteps":2}],"controllerLanes":{"pan":[{"step":8,"value":10}]}}]}]}"""
        )

        val project = ProjectStorageManager.importProjectFromUri(context, Uri.fromFile(file))!!

        val channel = project.patterns.single().channels.single()
        // On the fine grid each old step becomes 64 steps, so start 4 becomes 256 and length 2
        // becomes 128.
        assertEquals(listOf(256 to 128), channel.notes.map { it.startStep to it.lengthSteps })
        // Controller points scale the same way: step 8 becomes 512.
        assertEquals(512, channel.controllerLanes["pan"]!!.single().step)
        assertEquals(1024, project.stepsPerBar)
    }
}
