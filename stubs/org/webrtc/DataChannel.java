// Stand-in for the WebRTC engine (org.webrtc): no native code, no network, no audio.
package org.webrtc;

public class DataChannel {}
