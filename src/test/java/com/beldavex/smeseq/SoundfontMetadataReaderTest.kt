/*
 * Reads the presets of the FluidR3 GM soundfont installed at a fixed system path, so the test
 * needs that file present.
 */
package com.beldavex.smeseq

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SoundfontMetadataReaderTest {
    @Test
    fun readsEveryPresetOfFluidR3Sorted() {
        val presets = SoundfontMetadataReader.readPresets(File("/usr/share/sounds/sf2/FluidR3_GM.sf2"))

        assertEquals(189, presets.size)
        assertEquals(InstrumentCatalog.Preset(0, 0, "Yamaha Grand Piano"), presets.first())
        assertTrue(InstrumentCatalog.Preset(128, 0, "Standard") in presets)
        // Presets come back ordered by bank, then by program within each bank.
        assertEquals(presets.sortedWith(compareBy({ it.bank }, { it.program })), presets)
    }
}
