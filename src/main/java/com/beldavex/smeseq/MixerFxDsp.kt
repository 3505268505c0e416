/*
 * Shared maths for mixer effects: maps 0..127 control values to one-pole filter coefficients from
 * the sample rate, turns decibels into linear gain, and soft-clips samples into -1..1. Lowpass
 * cutoff spans 1200..17200 Hz and highpass 20..4020 Hz.
 */
package com.beldavex.smeseq

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow

internal fun lowpassAlpha(value: Int, sampleRate: Int): Float {
    val t = value.coerceIn(0, 127) / 127f
    val cutoff = 1200f + (t * 16000f)
    val tau = 1f / (2f * PI.toFloat() * cutoff)
    val dt = 1f / sampleRate.coerceAtLeast(1)
    return (dt / (tau + dt)).coerceIn(0.001f, 0.99f)
}
internal fun highpassAlpha(value: Int, sampleRate: Int): Float {
    val t = value.coerceIn(0, 127) / 127f
    val cutoff = 20f + (t * 4000f)
    val tau = 1f / (2f * PI.toFloat() * cutoff)
    val dt = 1f / sampleRate.coerceAtLeast(1)
    return (tau / (tau + dt)).coerceIn(0.001f, 0.999f)
}
/**
 * Anything at or below -99 dB counts as full silence.
 */
internal fun dbToAmp(db: Double): Double = if (db <= -99.0) 0.0 else 10.0.pow(db / 20.0)
internal fun softClip(sample: Float): Float {
    val x = sample.coerceIn(-3f, 3f)
    return (x / (1f + abs(x))).coerceIn(-1f, 1f)
}
