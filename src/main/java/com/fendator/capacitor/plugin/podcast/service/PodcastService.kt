/*
 * Creates the ExoPlayer and its session in onCreate and hands that one session to each connecting
 * controller. In onDestroy it releases the player first, then the session.
 */
package com.fendator.capacitor.plugin.podcast.service

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Plays the podcasts: one ExoPlayer behind a media session that PlaybackController's
 * MediaController connects to.
 */
class PodcastService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSession.Builder(this, ExoPlayer.Builder(this).build()).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            player.release()
            release()
        }
        // Cleared so the released session is no longer handed out.
        mediaSession = null
        super.onDestroy()
    }
}
