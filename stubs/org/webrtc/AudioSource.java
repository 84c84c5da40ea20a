// Stand-in for the WebRTC engine (org.webrtc): no native code, no network, no audio (no microphone is opened).
package org.webrtc;

public class AudioSource {
    public void dispose() {}
}
