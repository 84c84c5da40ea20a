// Stand-in for the WebRTC engine (org.webrtc): no native code, no network, no audio.
package org.webrtc;

import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;

        Encoding(Integer maxBitrateBps) { this.maxBitrateBps = maxBitrateBps; }
    }

    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) { this.encodings = encodings; }
}
