/*
 * Checks two repository rules without any screen: how solo and mute decide which mixer outputs are
 * audible, and how channel routes follow inserts that are moved or deleted.
 */
package com.beldavex.smeseq

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MixerRulesTest {
    @Before
    fun newProject() {
        AppRepository.createNewBlankProject()
    }

    @Test
    fun soloLeavesOnlySoloedOutputsAudibleAndMuteWins() {
        // Once any insert is soloed, every other output is inaudible, master (-1) included.
        AppRepository.setMixerInsertSolo(3, true)
        assertTrue(AppRepository.isMixerOutputAudible(3))
        assertFalse(AppRepository.isMixerOutputAudible(2))
        assertFalse(AppRepository.isMixerOutputAudible(-1))
        // Mute overrides solo, so the soloed insert goes silent.
        AppRepository.setMixerInsertMuted(3, true)
        assertFalse(AppRepository.isMixerOutputAudible(3))
    }

    @Test
    fun deletingAndMovingInsertsKeepsChannelRoutes() {
        val pattern = AppRepository.patterns.first()
        val channel = pattern.channels.first()
        AppRepository.setPatternChannelOutput(pattern, channel.id, 5)
        // Moving insert 5 to index 1 takes the channel route with it.
        AppRepository.moveMixerInsert(5, 1)
        assertEquals(1, channel.outputMixerSlotIndex)
        // Removing the insert in front of index 1 shifts the route down to 0.
        AppRepository.deleteMixerInsert(0)
        assertEquals(0, channel.outputMixerSlotIndex)
        // Once the channel's own insert is removed, the route falls back to master (-1).
        AppRepository.deleteMixerInsert(0)
        assertEquals(-1, channel.outputMixerSlotIndex)
    }
}
