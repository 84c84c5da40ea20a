// Stand-in for the WebRTC engine (org.webrtc.audio): no native code, no audio device.
package org.webrtc.audio;

public interface AudioDeviceModule {}
