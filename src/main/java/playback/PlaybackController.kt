/*
 * Implements PlaybackApi and PodcastServiceInteractor over a Media3 MediaController that connects
 * to PodcastService through a session token. connect builds the controller asynchronously and must
 * run first, since controllerFuture is lateinit and reading it earlier throws. Most commands run
 * inside MainThread.post and are skipped while getController returns null. play installs one
 * PlayerListener per item, which turns player state changes into the caller's callbacks, and
 * onStop releases the controller future.
 */
package playback

import android.content.ComponentName
import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.fendator.capacitor.plugin.podcast.service.PodcastService
import threading.MainThread
import concurrency.isReady

internal class PlaybackController(private val context: Context): PlaybackApi, PodcastServiceInteractor {

    private lateinit var controllerFuture: ListenableFuture<MediaController>
    private var playerListener: Player.Listener? = null

    /**
     * Returns null until the asynchronous connection finishes, so commands issued before then are
     * dropped, not queued.
     */
    private fun getController() = if (controllerFuture.isReady()) controllerFuture.get() else null

    override fun play(
        mediaItem: MediaItem,
        onIsPlayingChanged: (Boolean) -> Unit,
        onPlaybackReady: (Long) -> Unit,
        onPlaybackFinished: () -> Unit,
        onPlayerClosed: () -> Unit,
    ) = MainThread.post(context) {
        getController()?.let { controller ->
            playerListener?.let { controller.removeListener(it) }
            controller.clearMediaItems()
            controller.setMediaItem(mediaItem)
            controller.prepare()
            PlayerListener(
                onIsPlaying = onIsPlayingChanged,
                onPlaybackReady = onPlaybackReady,
                controller = controller,
                onPlaybackFinished = onPlaybackFinished,
                onPlayerClosed = onPlayerClosed,
            ).let {
                playerListener = it
                controller.addListener(it)
                controller.play()
            }
        }
    }

    override fun seekTo(positionInMs: Long) = MainThread.post(context) {
        getController()?.seekTo(positionInMs)
    }

    override fun togglePlayback() = MainThread.post(context) {
        getController()?.let {
            if (it.isPlaying) it.pause()
            else it.play()
        }
    }

    override fun observePosition(onCurrentPosition: (Long) -> Unit) = MainThread.post(context) {
        // Reports the position once per call, or 0 when no controller is ready; nothing here
        // repeats it.
        onCurrentPosition(getController()?.currentPosition ?: 0L)
    }

    override fun play() = MainThread.post(context) {
        getController()?.play()
    }

    override fun pause() = MainThread.post(context) {
        getController()?.pause()
    }

    override fun seek(position: Long) = seekTo(position)

    override fun loadPodcast(
        audioUrl: String,
        playPosition: Long,
        onPlayingChanged: (Boolean) -> Unit,
        onProgressSet: (Long) -> Unit,
        onFinished: () -> Unit,
        onStopped: () -> Unit,
    ) {
        // onProgressSet is passed as onPlaybackReady, so it receives the item's duration each time
        // the player reaches STATE_READY.
        play(MediaItem.fromUri(audioUrl), onPlayingChanged, onProgressSet, onFinished, onStopped)
        // A position of 0 or less starts from the beginning. The seek block is posted after the
        // play block.
        if (playPosition > 0) seekTo(playPosition)
    }

    override fun trackProgress(onPosition: (Long) -> Unit) = observePosition(onPosition)

    override fun connect() {
        SessionToken(context, ComponentName(context, PodcastService::class.java)).let { token ->
            controllerFuture = MediaController.Builder(context, token).buildAsync()
        }
    }

    override fun stop() {
        MainThread.post(context) {
            // stop moves the player to STATE_IDLE, so a registered PlayerListener then calls
            // onPlayerClosed.
            getController()?.stop()
            getController()?.clearMediaItems()
        }
    }

    override fun onStop() {
        // Reads the lateinit future, so connect must have run before this.
        MediaController.releaseFuture(controllerFuture)
    }

    private class PlayerListener(
        private val onIsPlaying: (Boolean) -> Unit,
        private val onPlaybackReady: (Long) -> Unit,
        private val controller: MediaController,
        private val onPlaybackFinished: () -> Unit,
        private val onPlayerClosed: () -> Unit,
    ) : Player.Listener {

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_ENDED -> onPlaybackFinished()
                // STATE_READY can be reached again after a seek or after buffering, so
                // onPlaybackReady may fire several times for one item.
                Player.STATE_READY -> onPlaybackReady(controller.duration)
                Player.STATE_IDLE -> onPlayerClosed()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            onIsPlaying(isPlaying)
        }
    }

}
