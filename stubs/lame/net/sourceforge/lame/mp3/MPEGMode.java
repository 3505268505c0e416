// Stand-in for net.sourceforge.lame.mp3.MPEGMode (LAME's Java port, not served on Maven Central):
// only the channel mode that AudioExportRenderer asks for, with its de.sciss.jump3r value.
package net.sourceforge.lame.mp3;

import de.sciss.jump3r.lowlevel.LameEncoder;

public enum MPEGMode {
    STEREO(LameEncoder.CHANNEL_MODE_STEREO);

    public final int jump3rChannelMode;

    MPEGMode(int jump3rChannelMode) {
        this.jump3rChannelMode = jump3rChannelMode;
    }
}
