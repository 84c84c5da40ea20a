package com.example.toa

import org.webrtc.audio.JavaAudioDeviceModule

/**
 * AudioRecord state callback — fires when WebRTC's AudioRecord starts/stops.
 */
class BroadcastAudioRecordStateCallback : JavaAudioDeviceModule.AudioRecordStateCallback {
    /**
     * Both hooks are no-ops while no processor is active; the processor is attached on every
     * record start, not only the first.
     */
    override fun onWebRtcAudioRecordStart() {
        AppLogger.get().w("LiveBroadcastManager", "📞 Mic recording: STARTED")
        // WebRTC's AudioRecord has started — attach our processor hook
        LiveBroadcastManager.activeProcessor?.attach(0)
    }

    override fun onWebRtcAudioRecordStop() {
        AppLogger.get().w("LiveBroadcastManager", "📞 Mic recording: STOPPED")
        // WebRTC's AudioRecord is stopping — release our processor
        LiveBroadcastManager.activeProcessor?.release()
    }
}
