// Stand-in for the WebRTC engine (org.webrtc): no native code, no network, no audio.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() { check(); return id; }

    public String kind() { check(); return kind; }

    public boolean enabled() { check(); return enabled; }

    public boolean setEnabled(boolean enable) {
        check();
        enabled = enable;
        return true;
    }

    public void dispose() {
        check();
        disposed = true;
    }

    void check() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
