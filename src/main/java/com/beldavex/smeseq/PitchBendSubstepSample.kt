package com.beldavex.smeseq

/**
 * One pitch bend value (0..127, 64 centred) at a substep, a fraction of a pattern step.
 */
data class PitchBendSubstepSample(val substepIndex: Int, val rawValue: Int)
