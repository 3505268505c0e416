/*
 * Orders render events by ascending frame, so events on the same frame compare equal.
 */
package com.beldavex.smeseq

class RenderEventFrameComparator : Comparator<AudioExportRenderer.RenderEvent> {
    override fun compare(
        a: AudioExportRenderer.RenderEvent,
        b: AudioExportRenderer.RenderEvent,
    ): Int = compareValues(a.frame, b.frame)
}
