/*
 * Holds an audio track's mix settings and clip list; each instance gets a fresh random UUID id
 * unless one is given.
 */
package com.beldavex.smeseq

import java.util.UUID

data class AudioTrackData(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var muted: Boolean = false,
    var solo: Boolean = false,
    var volume: Int = 120,
    var pan: Int = 64,
    var outputMixerSlotIndex: Int = -1,
    val clips: MutableList<AudioClipData> = mutableListOf()
)
