/*
 * Refreshes live mixer routing for output -1, then for each mixer insert by index.
 */
package com.beldavex.smeseq

fun refreshLivePatternOutputControls() {
    AppAudioEngine.refreshLiveMixerRoutingForOutput(-1)
    for (index in 0 until AppRepository.getMixerInsertCount()) {
        AppAudioEngine.refreshLiveMixerRoutingForOutput(index)
    }
}
