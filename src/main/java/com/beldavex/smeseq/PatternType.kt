package com.beldavex.smeseq

/**
 * The kind of pattern to create; PatternData.type stores its name.
 */
enum class PatternType { MIDI, AUDIO }
