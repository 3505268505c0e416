// Stand-in for net.sourceforge.lame.mp3.Lame (LAME's Java port, not served on Maven Central):
// only the quality constant that AudioExportRenderer reads, with its de.sciss.jump3r value.
package net.sourceforge.lame.mp3;

import de.sciss.jump3r.lowlevel.LameEncoder;

public final class Lame {
    public static final int QUALITY_HIGHEST = LameEncoder.QUALITY_HIGHEST;

    private Lame() {
    }
}
