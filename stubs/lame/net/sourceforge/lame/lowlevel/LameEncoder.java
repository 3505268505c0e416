// Stand-in for net.sourceforge.lame.lowlevel.LameEncoder (LAME's Java port, not served on Maven
// Central): the members that AudioExportRenderer loads by reflection, handed on to the same encoder
// in de.sciss:jump3r, which takes the channel mode as an int.
package net.sourceforge.lame.lowlevel;

import javax.sound.sampled.AudioFormat;
import net.sourceforge.lame.mp3.MPEGMode;

public class LameEncoder {
    private final de.sciss.jump3r.lowlevel.LameEncoder encoder;

    public LameEncoder(AudioFormat sourceFormat, int bitRate, MPEGMode channelMode, int quality, boolean vbr) {
        encoder = new de.sciss.jump3r.lowlevel.LameEncoder(sourceFormat, bitRate, channelMode.jump3rChannelMode, quality, vbr);
    }

    public int getPCMBufferSize() {
        return encoder.getPCMBufferSize();
    }

    public int getMP3BufferSize() {
        return encoder.getMP3BufferSize();
    }

    public int encodeBuffer(byte[] pcm, int offset, int length, byte[] mp3) {
        return encoder.encodeBuffer(pcm, offset, length, mp3);
    }

    public int encodeFinish(byte[] mp3) {
        return encoder.encodeFinish(mp3);
    }

    public void close() {
        encoder.close();
    }
}
