package com.beldavex.smeseq

import kotlin.math.max

internal class AllPassFilter(size: Int) {
    private val buffer = FloatArray(max(1, size))
    private var index = 0
    private val feedback = 0.5f

    fun process(input: Float): Float {
        val buffered = buffer[index]
        // Schroeder allpass: spreads the echoes in time without colouring the spectrum.
        buffer[index] = input + (buffered * feedback)
        index++
        if (index >= buffer.size) {
            index = 0
        }
        return buffered - input
    }
}
