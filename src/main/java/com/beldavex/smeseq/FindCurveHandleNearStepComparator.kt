/*
 * Orders controller points by ascending step; nothing but step affects the result.
 */
package com.beldavex.smeseq

class FindCurveHandleNearStepComparator<T> : Comparator<ControllerPointData> {
    override fun compare(
        a: ControllerPointData,
        b: ControllerPointData
    ): Int = compareValues(a.step, b.step)
}
