/*
 * Orders arranger clips by a wrapped comparator first and uses each clip's resolved start step
 * only to break that comparator's ties.
 */
package com.beldavex.smeseq

class ClipResolvedStartStepComparator(
    private val baseComparator: Comparator<SavedArrangerClipData>
) : Comparator<SavedArrangerClipData> {
    override fun compare(a: SavedArrangerClipData, b: SavedArrangerClipData): Int {
        val baseCompare = baseComparator.compare(a, b)
        if (baseCompare != 0) return baseCompare
        return compareValues(a.resolvedStartStep(), b.resolvedStartStep())
    }
}
