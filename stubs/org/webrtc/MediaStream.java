// Stand-in for the WebRTC engine (org.webrtc): no native code, no network, no audio.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
}
