/*
 * Describes one audio clip with a URI string, step-grid start and length, millisecond source
 * fields, and pitch, speed and stretch settings.
 */
package com.beldavex.smeseq

import java.util.UUID

/**
 * Omitting id gives each clip a fresh random UUID string, while copy() keeps the existing id.
 */
data class AudioClipData(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var uriString: String,
    var startStep: Int,
    var lengthSteps: Int = Timing.STEPS_PER_BAR,
    var sourceDurationMs: Long = 0L,
    var sourceStartMs: Long = 0L,
    var sourceEndMs: Long = 0L,
    var pitchSemitones: Int = 0,
    var speedPercent: Int = 100,
    var stretchEnabled: Boolean = false,
    var sourceBpm: Float? = null,
    var sourceDisplayName: String? = null,
    var renderedVariantName: String? = null,
    var sourceSampleRate: Int = 0,
    var sourceChannelCount: Int = 0,
    var waveformCacheKey: String? = null
)
