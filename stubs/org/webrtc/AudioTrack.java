// Stand-in for the WebRTC engine (org.webrtc): no native code, no network, no audio.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id, "audio"); }

    /** No audio is carried, so the gain has nothing to act on. */
    public void setVolume(double volume) { check(); }
}
