package com.example.toa

/**
 * Shared log tag, matching the literal used by the listeners.
 */
private const val TAG = "LiveBroadcastManager"
