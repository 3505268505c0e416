package com.beldavex.smeseq

/**
 * Sorts ControllerPointData by ascending step.
 */
class MergeControllerLanesStepComparator : Comparator<ControllerPointData> {
    /**
     * Points on the same step compare equal; the sort decides their order.
     */
    override fun compare(a: ControllerPointData, b: ControllerPointData): Int =
        a.step.compareTo(b.step)
}
