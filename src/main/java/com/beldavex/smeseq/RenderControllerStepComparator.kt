/*
 * Orders controller points by ascending step, the same comparison that
 * ControllerPointStepComparator makes.
 */
package com.beldavex.smeseq

class RenderControllerStepComparator : Comparator<ControllerPointData> {
    override fun compare(a: ControllerPointData, b: ControllerPointData): Int {
        return compareValues(a.step, b.step)
    }
}
