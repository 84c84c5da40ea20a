// Stand-in for the WebRTC engine (org.webrtc): runs the offer/answer states and the ICE exchange in the
// process, with host candidates on 127.0.0.1; no network, no audio. Observer callbacks come on the main looper.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum IceTransportsType { ALL }

    public static class IceServer {
        private final String uri;
        private final String username;
        private final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) { return new Builder(uri); }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) { this.uri = uri; }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(uri, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    /** One m= section of a session description. */
    private static final class Section {
        String kind, mid, ufrag, track, direction = "sendrecv";

        boolean sends() { return direction.equals("sendrecv") || direction.equals("sendonly"); }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final String ufrag = token(4);
    private final String pwd = token(24);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private SessionDescription local;
    private SessionDescription remote;
    private List<Section> localSections = new ArrayList<>();
    private List<Section> remoteSections = new ArrayList<>();
    private SignalingState signaling = SignalingState.STABLE;
    private IceConnectionState ice = IceConnectionState.NEW;
    private PeerConnectionState connection = PeerConnectionState.NEW;
    private boolean gathered;
    private boolean remoteCandidate;

    PeerConnection(Observer observer) { this.observer = observer; }

    public synchronized SignalingState signalingState() { return signaling; }

    public synchronized IceConnectionState iceConnectionState() { return ice; }

    public synchronized PeerConnectionState connectionState() { return connection; }

    public synchronized SessionDescription getRemoteDescription() { return remote; }

    public synchronized List<RtpSender> getSenders() { return new ArrayList<>(senders); }

    public synchronized List<RtpReceiver> getReceivers() { return new ArrayList<>(receivers); }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender;
        synchronized (this) {
            if (signaling == SignalingState.CLOSED) throw new IllegalStateException("C++ addTrack failed.");
            track.check();
            sender = new RtpSender(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
            senders.add(sender);
        }
        fire(observer::onRenegotiationNeeded);
        return sender;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        String error = null;
        SessionDescription description = null;
        synchronized (this) {
            if (signaling == SignalingState.CLOSED) {
                error = "Create" + type.canonicalForm() + " called when PeerConnection is closed.";
            } else if (type == SessionDescription.Type.ANSWER && signaling != SignalingState.HAVE_REMOTE_OFFER) {
                error = "CreateAnswer called in wrong state: " + signaling;
            } else {
                description = new SessionDescription(type, build(type == SessionDescription.Type.OFFER));
            }
        }
        String e = error;
        SessionDescription d = description;
        main.post(() -> { if (d != null) sdpObserver.onCreateSuccess(d); else sdpObserver.onCreateFailure(e); });
    }

    /** The offer holds one audio section per sender; the answer mirrors the remote offer's sections. */
    private String build(boolean offer) {
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(sessionId)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int count = offer ? senders.size() : remoteSections.size();
        for (int i = 0; i < count; i++) {
            RtpSender sender = i < senders.size() ? senders.get(i) : null;
            Section theirs = offer ? null : remoteSections.get(i);
            String direction = offer ? "sendrecv"
                    : sender != null ? (theirs.sends() ? "sendrecv" : "sendonly")
                    : (theirs.sends() ? "recvonly" : "inactive");
            b.append("m=").append(offer ? sender.track().kind() : theirs.kind).append(" 9 UDP/TLS/RTP/SAVPF 111\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                    .append("\r\na=mid:").append(offer ? String.valueOf(i) : theirs.mid)
                    .append("\r\na=").append(direction).append("\r\n");
            if (sender != null) {
                b.append("a=msid:").append(sender.streamId).append(' ').append(sender.track().id()).append("\r\n");
            }
            b.append("a=rtpmap:111 opus/48000/2\r\n");
        }
        return b.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error;
        Section first = null;
        synchronized (this) {
            error = apply(sdp, true);
            if (error == null && !gathered && !localSections.isEmpty()) {
                gathered = true;
                first = localSections.get(0);
            }
        }
        if (error != null) {
            main.post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        SignalingState state = sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
        fire(() -> observer.onSignalingChange(state));
        main.post(sdpObserver::onSetSuccess);
        if (first != null) {
            String mid = first.mid;
            String frag = first.ufrag;
            fire(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
            fire(() -> observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:" + RANDOM.nextInt(Integer.MAX_VALUE)
                    + " 1 udp 2122260223 127.0.0.1 " + (10000 + RANDOM.nextInt(50000))
                    + " typ host generation 0 ufrag " + frag + " network-id 1")));
            fire(() -> observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:" + RANDOM.nextInt(Integer.MAX_VALUE)
                    + " 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0 ufrag " + frag
                    + " network-id 1")));
            fire(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
        }
        maybeConnect();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error;
        List<RtpReceiver> added = new ArrayList<>();
        List<MediaStream> streams = new ArrayList<>();
        synchronized (this) {
            error = apply(sdp, false);
            if (error == null) {
                for (Section s : remoteSections) {
                    if (!s.sends() || s.track == null || !s.kind.equals("audio")) continue;
                    AudioTrack track = new AudioTrack(s.track);
                    MediaStream stream = new MediaStream();
                    stream.audioTracks.add(track);
                    RtpReceiver receiver = new RtpReceiver(track);
                    receivers.add(receiver);
                    added.add(receiver);
                    streams.add(stream);
                }
            }
        }
        if (error != null) {
            main.post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        SignalingState state = sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
        fire(() -> observer.onSignalingChange(state));
        for (int i = 0; i < added.size(); i++) {
            RtpReceiver receiver = added.get(i);
            MediaStream stream = streams.get(i);
            fire(() -> observer.onAddStream(stream));
            fire(() -> observer.onAddTrack(receiver, new MediaStream[] {stream}));
        }
        main.post(sdpObserver::onSetSuccess);
        maybeConnect();
    }

    /** Checks a description against the signaling state and takes it on; returns the error, or null. */
    private String apply(SessionDescription sdp, boolean isLocal) {
        String what = "Failed to set " + (isLocal ? "local " : "remote ") + sdp.type.canonicalForm() + " sdp: ";
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        SignalingState needed = offer ? SignalingState.STABLE
                : isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (signaling != needed) return what + "Called in wrong state: " + signaling;
        List<Section> sections = parse(sdp.description);
        if (sections == null) return what + "Failed to parse SessionDescription.";
        if (!offer) {
            List<Section> offered = isLocal ? remoteSections : localSections;
            boolean match = sections.size() == offered.size();
            for (int i = 0; match && i < sections.size(); i++) match = sections.get(i).mid.equals(offered.get(i).mid);
            if (!match) return what + "The order of m-lines in answer doesn't match order in offer.";
        }
        if (isLocal) {
            local = sdp;
            localSections = sections;
        } else {
            remote = sdp;
            remoteSections = sections;
        }
        signaling = !offer ? SignalingState.STABLE
                : isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        return null;
    }

    private static List<Section> parse(String sdp) {
        if (sdp == null || !sdp.startsWith("v=0")) return null;
        List<Section> sections = new ArrayList<>();
        Section s = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                int space = line.indexOf(' ');
                if (space < 0) return null;
                s = new Section();
                s.kind = line.substring(2, space);
                sections.add(s);
            } else if (s == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                s.mid = line.substring(6);
            } else if (line.startsWith("a=ice-ufrag:")) {
                s.ufrag = line.substring(12);
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                s.track = ids.length > 1 ? ids[1] : ids[0];
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                s.direction = line.substring(2);
            }
        }
        for (Section section : sections) if (section.mid == null || section.ufrag == null) return null;
        return sections;
    }

    /** Takes a candidate of the remote side's current ICE session; false if it can't be used. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (remote == null || signaling == SignalingState.CLOSED || candidate.sdp == null) return false;
            String[] parts = candidate.sdp.split(" ");
            if (!parts[0].startsWith("candidate:") || parts.length < 8 || !parts[6].equals("typ")) return false;
            Section section = null;
            for (Section s : remoteSections) if (s.mid.equals(candidate.sdpMid)) section = s;
            if (section == null && candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remoteSections.size()) {
                section = remoteSections.get(candidate.sdpMLineIndex);
            }
            if (section == null) return false;
            for (int i = 8; i + 1 < parts.length; i++) {
                if (parts[i].equals("ufrag") && !parts[i + 1].equals(section.ufrag)) return false;
            }
            remoteCandidate = true;
        }
        maybeConnect();
        return true;
    }

    private void maybeConnect() {
        synchronized (this) {
            if (ice != IceConnectionState.NEW || signaling != SignalingState.STABLE
                    || local == null || remote == null || !remoteCandidate) return;
            ice = IceConnectionState.CHECKING;
            connection = PeerConnectionState.CONNECTING;
        }
        fire(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        fire(() -> {
            synchronized (this) {
                if (ice != IceConnectionState.CHECKING) return;
                ice = IceConnectionState.CONNECTED;
                connection = PeerConnectionState.CONNECTED;
            }
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        });
    }

    public void close() {
        synchronized (this) {
            if (signaling == SignalingState.CLOSED) return;
            signaling = SignalingState.CLOSED;
            ice = IceConnectionState.CLOSED;
            connection = PeerConnectionState.CLOSED;
        }
        main.post(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
        main.post(() -> observer.onSignalingChange(SignalingState.CLOSED));
    }

    /** Posts an observer event that is dropped if the connection is closed by the time it runs. */
    private void fire(Runnable event) {
        main.post(() -> { if (signalingState() != SignalingState.CLOSED) event.run(); });
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }
}
