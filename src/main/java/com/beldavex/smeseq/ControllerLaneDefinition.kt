/*
 * Describes a controller lane, where playbackValue clamps raw values into the MIDI range 0..127.
 */
package com.beldavex.smeseq

data class ControllerLaneDefinition(
    val id: String,
    val displayName: String,
    val midiCc: Int? = null,
    val editsVelocity: Boolean = false,
    val usesNodeEditor: Boolean = false,
    val isBinaryToggle: Boolean = false,
    val isPitchBend: Boolean = false,
    val storageId: String = id,
    val visibleInPicker: Boolean = true
) {
    fun playbackValue(rawValue: Int): Int {
        val constrained = rawValue.coerceIn(0, 127)
        // Toggle lanes snap to off or on, so 63 becomes 0 and 64 becomes 127.
        if (isBinaryToggle) return if (constrained >= 64) 127 else 0
        return constrained
    }
}
