/*
 * Holds one track event's raw bytes along with its tick and an order used for ties.
 */
package com.beldavex.smeseq

data class TrackChunkEvent(
    val tick: Long,
    val order: Int,
    val bytes: ByteArray
)
