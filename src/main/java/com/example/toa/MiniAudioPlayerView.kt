/*
 * Shows a dark floating card with a room name, a broadcast type, playback position and volume, and
 * passes user actions to callbacks that the owner assigns. The only playback state the view keeps
 * is the play/pause flag, stored as the button's tag: setPlayingState writes it and the click
 * listener reads it to ask for the opposite state. Both seek bars report only user-driven changes,
 * so calls to setProgress or setVolume from code never echo back through the callbacks. All child
 * views are looked up once during construction, so the setters can be used as soon as the
 * constructor returns.
 */
package com.example.toa

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView

class MiniAudioPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    private lateinit var tvRoomName: TextView
    private lateinit var tvBroadcastType: TextView
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnClose: ImageButton
    private lateinit var seekBarProgress: SeekBar
    private lateinit var tvCurrentTime: TextView
    private lateinit var tvDuration: TextView
    private lateinit var seekBarVolume: SeekBar
    private lateinit var ivVolume: ImageView

    /**
     * Receives the state the user is asking for, the inverse of the last value given to
     * setPlayingState.
     */
    var onPlayPauseClick: ((Boolean) -> Unit)? = null
    var onCloseClick: (() -> Unit)? = null
    /**
     * Receives progress divided by 100, e.g. a bar position of 35 gives 0.35.
     */
    var onVolumeChanged: ((Float) -> Unit)? = null
    /**
     * Receives the raw bar position, which is a percentage once setProgress has fixed the maximum
     * at 100.
     */
    var onProgressChanged: ((Int) -> Unit)? = null

    init {
        setupView()
    }

    private fun setupView() {
        // Set card style
        setCardBackgroundColor(0xFF1E1E1E.toInt())
        setCardElevation(8f)
        radius = 12f

        // Inflate layout
        val view = LayoutInflater.from(context).inflate(R.layout.view_mini_audio_player, this, true)

        tvRoomName = view.findViewById(R.id.tvRoomName)
        tvBroadcastType = view.findViewById(R.id.tvBroadcastType)
        btnPlayPause = view.findViewById(R.id.btnPlayPause)
        btnClose = view.findViewById(R.id.btnClose)
        seekBarProgress = view.findViewById(R.id.seekBarProgress)
        tvCurrentTime = view.findViewById(R.id.tvCurrentTime)
        tvDuration = view.findViewById(R.id.tvDuration)
        seekBarVolume = view.findViewById(R.id.seekBarVolume)
        ivVolume = view.findViewById(R.id.ivVolume)

        // Setup listeners
        btnPlayPause.setOnClickListener {
            // The tag stays null until setPlayingState runs, so the first tap falls back to false
            // and requests true.
            val isPlaying = btnPlayPause.getTag() as? Boolean ?: false
            onPlayPauseClick?.invoke(!isPlaying)
        }

        btnClose.setOnClickListener {
            onCloseClick?.invoke()
        }

        seekBarVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Ignoring programmatic changes keeps setVolume from triggering onVolumeChanged.
                if (fromUser) {
                    val volume = progress / 100f
                    onVolumeChanged?.invoke(volume)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        seekBarProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Ignoring programmatic changes keeps setProgress from being reported as a user
                // seek.
                if (fromUser) {
                    onProgressChanged?.invoke(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    fun setRoomName(name: String) {
        tvRoomName.text = name
    }

    fun setBroadcastType(type: String) {
        tvBroadcastType.text = type
    }

    fun setPlayingState(isPlaying: Boolean) {
        btnPlayPause.setTag(isPlaying)
        btnPlayPause.setImageResource(
            if (isPlaying) android.R.drawable.ic_media_pause
            else android.R.drawable.ic_media_play
        )
    }

    /**
     * current and duration are milliseconds shown only as text, while percent alone drives the
     * bar, so the caller must keep the three consistent.
     */
    fun setProgress(current: Int, duration: Int, percent: Int) {
        tvCurrentTime.text = formatTime(current)
        tvDuration.text = formatTime(duration)
        seekBarProgress.max = 100
        seekBarProgress.setProgress(percent)
    }

    /**
     * Volume is scaled and truncated, e.g. 0.456 becomes position 45; the icon follows three
     * ranges: exactly 0, below 0.5, and the rest.
     */
    fun setVolume(volume: Float) { // 0.0 - 1.0
        seekBarVolume.progress = (volume * 100).toInt()
        ivVolume.setImageResource(
            when {
                volume == 0f -> android.R.drawable.ic_media_pause
                volume < 0.5f -> android.R.drawable.ic_notification_clear_all
                else -> android.R.drawable.ic_dialog_dialer
            }
        )
    }

    private fun formatTime(ms: Int): String {
        // Integer division drops the sub-second part, e.g. 125900 ms gives 125 s, shown as
        // "02:05"; minutes never wrap into hours, so 3600000 ms shows "60:00".
        val seconds = ms / 1000
        val minutes = seconds / 60
        val remaining = seconds % 60
        return String.format("%02d:%02d", minutes, remaining)
    }
}
