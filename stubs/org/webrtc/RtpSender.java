// Stand-in for the WebRTC engine (org.webrtc): no native code, no network, no audio.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private final MediaStreamTrack track;
    final String streamId;
    private Integer maxBitrateBps;

    RtpSender(MediaStreamTrack track, String streamId) {
        this.track = track;
        this.streamId = streamId;
    }

    public MediaStreamTrack track() { return track; }

    /** A fresh copy each call, with the one encoding an audio sender has. */
    public synchronized RtpParameters getParameters() {
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        encodings.add(new RtpParameters.Encoding(maxBitrateBps));
        return new RtpParameters(encodings);
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings.size() != 1) return false;
        maxBitrateBps = parameters.encodings.get(0).maxBitrateBps;
        return true;
    }
}
