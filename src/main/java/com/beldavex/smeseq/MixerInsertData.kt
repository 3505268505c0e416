/*
 * Mutable state of one mixer channel: its name, mute and solo flags, volume, pan and ordered
 * effect list.
 */
package com.beldavex.smeseq

data class MixerInsertData(
    var name: String,
    var muted: Boolean = false,
    var solo: Boolean = false,
    var volume: Int = 100,
    var pan: Int = 64,
    val effects: MutableList<MixerEffectData> = mutableListOf()
)
