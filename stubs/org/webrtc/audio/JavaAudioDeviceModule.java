// Stand-in for the WebRTC engine (org.webrtc.audio): no native code; no microphone is opened, so the record
// and sample callbacks never fire.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();
        void onWebRtcAudioRecordStop();
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class AudioSamples {
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int channelCount, int sampleRate, byte[] data) {
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getChannelCount() { return channelCount; }

        public int getSampleRate() { return sampleRate; }

        public byte[] getData() { return data; }
    }

    public static class Builder {
        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) { return this; }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) { return this; }

        public AudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    public static Builder builder(Context context) { return new Builder(); }
}
