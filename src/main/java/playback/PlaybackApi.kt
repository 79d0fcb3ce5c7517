/*
 * Declares the playback operations: starting a media item with callbacks for playing, ready,
 * finished and closed events, plus seeking, toggling, position reads and the connect and stop
 * lifecycle.
 */
package playback

import androidx.media3.common.MediaItem

interface PlaybackApi {
    fun play(
        mediaItem: MediaItem,
        onIsPlayingChanged: (isPlaying: Boolean) -> Unit,
        onPlaybackReady: (durationMs: Long) -> Unit,
        onPlaybackFinished: () -> Unit,
        onPlayerClosed: () -> Unit,
    )

    fun seekTo(positionInMs: Long)

    fun togglePlayback()

    fun observePosition(onCurrentPosition: (Long) -> Unit)

    fun connect()

    fun stop()

    fun onStop()
}
