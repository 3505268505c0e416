/*
 * Binds a mixer volume slider to one track. Each progress change stores the volume, refreshes the
 * volume label and sends the value to the activity's pattern view.
 */
package com.beldavex.smeseq

import android.widget.SeekBar
import android.widget.TextView

class TrackMixerVolumeListener(
    private val track: AudioTrackData,
    private val activity: AudioPatternEditorActivity,
    private val volumeLabel: TextView,
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Runs for both user drags and programmatic progress changes, because fromUser is never
     * checked.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        track.volume = progress.coerceIn(0, 127)
        updateVolumeLabel(volumeLabel, activity, track)
        activity.audioPatternView.setTrackVolume(track.id, track.volume)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
