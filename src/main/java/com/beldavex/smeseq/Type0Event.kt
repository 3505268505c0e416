/*
 * Holds one event's raw bytes along with its tick and an order used for ties.
 */
package com.beldavex.smeseq

data class Type0Event(
    val tick: Long,
    val order: Int,
    val bytes: ByteArray
)
