/*
 * Holds a built-in list of 96 presets in bank 0, programs 0 to 95, with helpers that look up,
 * group and label presets. The lookup and grouping helpers take a preset list, defaulting to the
 * built-in one only in findPresetByProgram, so they also work on other lists. Where nothing
 * matches they fall back to another preset or list instead of failing. The exception is
 * findPresetByProgram, which throws on an empty list.
 */
package com.beldavex.smeseq

object InstrumentCatalog {
    /**
     * One selectable instrument: bank and program numbers identify it, and name is the text shown
     * after the program number.
     */
    data class Preset(
        val bank: Int,
        val program: Int,
        val name: String
    )

    /**
     * Each program from 0 to 95 appears once, in program order, so a preset's index in this list
     * equals its program number.
     */
    val defaultPresets = listOf(
        Preset(0, 0, "Stereo Grand"),
        Preset(0, 1, "Bright Grand"),
        Preset(0, 2, "Electric Grand"),
        Preset(0, 3, "Honky-Tonk"),
        Preset(0, 4, "Tine Electric Piano"),
        Preset(0, 5, "FM Electric Piano"),
        Preset(0, 6, "Harpsichord"),
        Preset(0, 7, "Clavinet"),
        Preset(0, 8, "Celeste"),
        Preset(0, 9, "Glockenspiel"),
        Preset(0, 10, "Music Box"),
        Preset(0, 11, "Vibraphone"),
        Preset(0, 12, "Marimba"),
        Preset(0, 13, "Xylophone"),
        Preset(0, 14, "Tubular Bells"),
        Preset(0, 15, "Dulcimer"),
        Preset(0, 16, "Tonewheel Organ"),
        Preset(0, 17, "Percussive Organ"),
        Preset(0, 18, "Rock Organ"),
        Preset(0, 19, "Pipe Organ"),
        Preset(0, 20, "Reed Organ"),
        Preset(0, 21, "Accordion"),
        Preset(0, 22, "Harmonica"),
        Preset(0, 23, "Bandoneon"),
        Preset(0, 24, "Nylon Guitar"),
        Preset(0, 25, "Steel Guitar"),
        Preset(0, 26, "Jazz Guitar"),
        Preset(0, 27, "Clean Guitar"),
        Preset(0, 28, "Muted Guitar"),
        Preset(0, 29, "Overdrive Guitar"),
        Preset(0, 30, "Distortion Guitar"),
        Preset(0, 31, "Guitar Harmonics"),
        Preset(0, 32, "Acoustic Bass"),
        Preset(0, 33, "Finger Bass"),
        Preset(0, 34, "Pick Bass"),
        Preset(0, 35, "Fretless Bass"),
        Preset(0, 36, "Slap Bass 1"),
        Preset(0, 37, "Slap Bass 2"),
        Preset(0, 38, "Synth Bass 1"),
        Preset(0, 39, "Synth Bass 2"),
        Preset(0, 40, "Violin"),
        Preset(0, 41, "Viola"),
        Preset(0, 42, "Cello"),
        Preset(0, 43, "Contrabass"),
        Preset(0, 44, "Tremolo Strings"),
        Preset(0, 45, "Pizzicato Strings"),
        Preset(0, 46, "Harp"),
        Preset(0, 47, "Timpani"),
        Preset(0, 48, "Strings"),
        Preset(0, 49, "Slow Strings"),
        Preset(0, 50, "Synth Strings 1"),
        Preset(0, 51, "Synth Strings 2"),
        Preset(0, 52, "Choir Aahs"),
        Preset(0, 53, "Voice Oohs"),
        Preset(0, 54, "Synth Choir"),
        Preset(0, 55, "Orchestra Hit"),
        Preset(0, 56, "Trumpet"),
        Preset(0, 57, "Trombone"),
        Preset(0, 58, "Tuba"),
        Preset(0, 59, "Muted Trumpet"),
        Preset(0, 60, "French Horn"),
        Preset(0, 61, "Brass Section"),
        Preset(0, 62, "Synth Brass 1"),
        Preset(0, 63, "Synth Brass 2"),
        Preset(0, 64, "Soprano Sax"),
        Preset(0, 65, "Alto Sax"),
        Preset(0, 66, "Tenor Sax"),
        Preset(0, 67, "Baritone Sax"),
        Preset(0, 68, "Oboe"),
        Preset(0, 69, "English Horn"),
        Preset(0, 70, "Bassoon"),
        Preset(0, 71, "Clarinet"),
        Preset(0, 72, "Piccolo"),
        Preset(0, 73, "Flute"),
        Preset(0, 74, "Recorder"),
        Preset(0, 75, "Pan Flute"),
        Preset(0, 76, "Bottle Blow"),
        Preset(0, 77, "Shakuhachi"),
        Preset(0, 78, "Whistle"),
        Preset(0, 79, "Ocarina"),
        Preset(0, 80, "Square Lead"),
        Preset(0, 81, "Saw Lead"),
        Preset(0, 82, "Calliope Lead"),
        Preset(0, 83, "Chiff Lead"),
        Preset(0, 84, "Charang Lead"),
        Preset(0, 85, "Voice Lead"),
        Preset(0, 86, "Fifths Lead"),
        Preset(0, 87, "Bass + Lead"),
        Preset(0, 88, "Warm Pad"),
        Preset(0, 89, "Poly Pad"),
        Preset(0, 90, "Bowed Pad"),
        Preset(0, 91, "Choir Pad"),
        Preset(0, 92, "Halo Pad"),
        Preset(0, 93, "Sweep Pad"),
        Preset(0, 94, "Ice Rain"),
        Preset(0, 95, "Soundtrack")
    )

    /**
     * Labels keep list order, so position i in the array matches getPresetByIndex(i).
     */
    fun presetNames(): Array<String> = defaultPresets.map(::formatPresetLabel).toTypedArray()

    /**
     * Out-of-range indexes are clamped instead of throwing: -3 gives the first preset (program 0)
     * and 200 gives the last (program 95).
     */
    fun getPresetByIndex(index: Int): Preset {
        return defaultPresets[index.coerceIn(0, defaultPresets.lastIndex)]
    }

    /**
     * Tries an exact bank and program match, then the program in any bank, then the list's first
     * entry. With the default list, program 40 in bank 8 returns Violin from bank 0, and program
     * 120 returns Stereo Grand. An empty list throws, because first() has nothing to return.
     */
    fun findPresetByProgram(program: Int, bank: Int = 0, presets: List<Preset> = defaultPresets): Preset {
        return presets.firstOrNull { it.bank == bank && it.program == program }
            ?: presets.firstOrNull { it.program == program }
            ?: presets.first()
    }

    /**
     * Gives the distinct banks in ascending order; an empty list still yields a single bank 0.
     */
    fun availableBanks(presets: List<Preset>): List<Int> {
        return presets.map(Preset::bank).distinct().sorted().ifEmpty { listOf(0) }
    }

    /**
     * If no preset uses the bank, every preset is returned instead of none. Results sort by
     * program, with ties broken by case-insensitive name, so two presets on program 5 from
     * different banks appear in alphabetical order.
     */
    fun getPresetsForBank(bank: Int, presets: List<Preset>): List<Preset> {
        return presets.filter { it.bank == bank }
            .ifEmpty { presets }
            .sortedWith(compareBy<Preset> { it.program }.thenBy { it.name.lowercase() })
    }

    /**
     * The program is zero-padded to three digits and followed by two spaces, so program 7 becomes
     * "007  Clavinet".
     */
    fun formatPresetLabel(preset: Preset): String = "%03d  %s".format(preset.program, preset.name)
}
