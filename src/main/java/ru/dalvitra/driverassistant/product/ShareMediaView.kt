/*
 * Shows a share asset as a poster image, with a muted, looping VideoView underneath when the asset
 * is a video. The poster is added last so it draws on top until the first video frame renders. The
 * flags prepared, enabled and released reconcile the asynchronous player callbacks with calls to
 * play. After release, play does nothing.
 */
package ru.dalvitra.driverassistant.product

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView

class ShareMediaView(context: Context, asset: ShareAsset) : FrameLayout(context) {
    private val poster = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageDrawable(asset.preview)
    }
    private val video = if (asset.video) VideoView(context) else null
    private var prepared = false
    private var enabled = false
    private var released = false
    init {
        // No audio focus is requested, so a muted preview leaves other audio playing.
        video?.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        video?.let {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
            it.setOnPreparedListener { player ->
                prepared = true
                player.isLooping = true
                player.setVolume(0f, 0f)
                // This covers play(true) arriving before preparation finished.
                if (enabled && !released) it.start()
            }
            // The poster is hidden only once a frame actually renders, which avoids a blank flash;
            // returning false leaves the event unhandled.
            it.setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && enabled && !released) poster.visibility = GONE
                false
            }
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            it.setOnErrorListener { _, _, _ ->
                prepared = false
                poster.visibility = VISIBLE
                true
            }
            it.setVideoPath(asset.file.path)
        }
        addView(poster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    fun play(value: Boolean) {
        // Repeated calls with the same value are ignored.
        if (released || enabled == value) return
        enabled = value
        if (value) {
            video?.start()
            // If the video is not yet prepared, the poster stays until the rendering-start event.
            if (prepared) poster.visibility = GONE
        } else {
            video?.pause()
            poster.visibility = VISIBLE
        }
    }
    fun release() {
        released = true
        enabled = false
        video?.setOnPreparedListener(null)
        video?.setOnInfoListener(null)
        video?.setOnErrorListener(null)
        video?.stopPlayback()
        poster.setImageDrawable(null)
    }
}
