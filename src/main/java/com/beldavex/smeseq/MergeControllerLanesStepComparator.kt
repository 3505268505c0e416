package com.beldavex.smeseq

/**
 * Sorte les ControllerPointData par étape croissante.
 */
class MergeControllerLanesStepComparator : Comparator<ControllerPointData> {
    /**
     * Points on the same step compare equal; the sort decides their order.
     */
    override fun compare(a: ControllerPointData, b: ControllerPointData): Int =
        a.step.compareTo(b.step)
}
