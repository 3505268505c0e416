/*
 * Binds a mixer pan slider to one track. Each progress change stores the pan, refreshes the pan
 * label and sends the value to the activity's pattern view.
 */
package com.beldavex.smeseq

import android.widget.SeekBar
import android.widget.TextView

class TrackMixerPanListener(
    private val track: AudioTrackData,
    private val activity: AudioPatternEditorActivity,
    private val panLabel: TextView,
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Runs for both user drags and programmatic progress changes, because fromUser is never
     * checked.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        track.pan = progress.coerceIn(0, 127)
        updatePanLabel(panLabel, activity, track)
        activity.audioPatternView.setTrackPan(track.id, track.pan)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
