/*
 * Drives a podcast player screen: handleEvent turns UI events into calls on the playback
 * interactor and into updates of two state flows, one for the loaded episode and one for position
 * and play state. Loading an episode hands the interactor callbacks for play or pause, duration
 * and stop, which also feed analytics. A 100 ms coroutine loop then polls for the position and
 * refreshes progress, elapsed text and remaining time. Stopping clears the current podcast and
 * cancels that loop.
 */
package podcast.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.plugin.podcast.Podcast
import analytics.AnalyticsEvent
import analytics.AnalyticsForwarder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import playback.PodcastServiceInteractor
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class PodcastPlayerViewModel(
    private val podcastInteractor: PodcastServiceInteractor,
    private val analyticsForwarder: AnalyticsForwarder,
) : ViewModel() {
    /**
     * Implemented by the events passed to handleEvent, such as SetPodcast.
     */
    sealed interface PlayerEvent
    data class PlayerState(
        val isConnected: Boolean = false,
        val title: String = "",
        val audioUrl: String = "",
        val imageUrl: String? = null
    )

    /**
     * Progress values are milliseconds, since they go through formatTime; remainingTime holds
     * minutes and seconds as separate strings without leading zeros.
     */
    data class PlaybackState(
        val isPlaying: Boolean = false,
        val progress: Long = 0,
        val progressMax: Long = 0,
        val minutesText: String = "",
        val remainingTime: Pair<String, String> = Pair("0", "0")
    )

    // durations are formatted as times of day, so the zone must not add an offset
    private val timeFormat = SimpleDateFormat("mm:ss", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /** mm:ss with whole minutes, so hours are not dropped: 1:02:05 gives "62:05". */
    private fun formatTime(ms: Long) = timeFormat.format(ms).replaceBefore(':', "%02d".format(ms / 60_000))

    private val _playerState = MutableStateFlow(PlayerState())
    val playerState: StateFlow<PlayerState> = _playerState.asStateFlow()

    private val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    /**
     * Episode last loaded; sent with each analytics event and compared by audio URL to spot a
     * repeat selection. Null after a stop.
     */
    private var currentPodcast: Podcast? = null
    /**
     * Polling loop from startProgressTimer; cancelled before a new one starts and on stop.
     */
    private var playbackJob: Job? = null

    private fun updateProgress() {
        // Captured before the request so the callback can tell whether the position moved, and it
        // keeps the duration seen at this tick.
        val initialProgress = _playbackState.value.progress
        val initialProgressMax= _playbackState.value.progressMax
        podcastInteractor.trackProgress { position ->
            updateRemainingTime(initialProgress, initialProgressMax, position)
        }
    }

    private fun updateRemainingTime(initialProgress: Long, initialMax: Long, progress: Long) {
        // An unchanged position means nothing to redraw, so the flow is left untouched.
        if (progress == initialProgress) return
        // remaining time as minutes and seconds without leading zeros
        val remainingTimeValues = formatTime(initialMax - progress).split(":")
        // Example: a max of 300000 and progress of 125000 leave 175000 ms, formatted "02:55",
        // giving "2" and "55"; removePrefix drops only one zero, so "00" becomes "0".
        val minutes = remainingTimeValues[0].removePrefix("0")
        val seconds = remainingTimeValues[1].removePrefix("0")
        _playbackState.update {
            it.copy(
                progress = progress,
                progressMax = initialMax,
                minutesText = formatTime(progress),
                remainingTime = Pair(minutes, seconds)
            )
        }
    }

    private fun setPlaying(playing: Boolean) {
        _playbackState.update { it.copy(isPlaying = playing) }
        // Tracked after the state update; the event kind follows the new playing flag.
        analyticsForwarder.track(
            event = if (playing) AnalyticsEvent.PLAYBACK_STARTED else AnalyticsEvent.PLAYBACK_PAUSED,
            podcast = currentPodcast,
        )
    }

    private fun setProgress(progressMax: Long) {
        _playbackState.update { it.copy(progressMax = progressMax) }
    }

    private fun onFinished() {
        analyticsForwarder.track(AnalyticsEvent.PLAYBACK_FINISHED, podcast = currentPodcast)
    }

    private fun onStopped() {
        // Tracked before currentPodcast is nulled, so the stop event still carries the episode;
        // clearing it also lets the same URL load again instead of pausing.
        analyticsForwarder.track(AnalyticsEvent.PLAYBACK_STOPPED, podcast = currentPodcast)
        currentPodcast = null
        playbackJob?.cancel()
        // reset playback state
        _playbackState.update { it.copy(isPlaying = false) }
        _playerState.update { it.copy(isConnected = false) }
    }

    private fun startProgressTimer() {
        playbackJob?.cancel()
        playbackJob = viewModelScope.launch {
            while (true) {
                updateProgress()
                delay(100)
            }
        }
    }

    fun handleEvent(event: PlayerEvent) {
        when (event) {
            is Resume -> podcastInteractor.play()
            is Pause -> podcastInteractor.pause()

            is Play -> podcastInteractor.play()
            is Seek -> podcastInteractor.seek(event.position)
            is SkipBy -> {
                val offset: Long = event.offset
                val currentProgress: Long = _playbackState.value.progress
                val max: Long = _playbackState.value.progressMax
                // Clamped to 0..max: progress 5000 with offset -10000 seeks to 0, and 290000 plus
                // 30000 with max 300000 seeks to 300000. While max is still 0, any skip seeks to
                // 0.
                val seekTo: Long = (currentProgress + offset).coerceAtLeast(0).coerceAtMost(max)
                handleEvent(Seek(seekTo))
            }

            is Interrupt -> handleEvent(Pause)
            is Stop -> podcastInteractor.stop()
            is ClearPlayer -> {
                // Resets both flows to defaults without touching currentPodcast or the polling
                // job.
                _playerState.value = PlayerState()
                _playbackState.value = PlaybackState()
            }
            is SetPosition -> handleEvent(Seek(event.position.toLong()))
            is UpdatePosition -> handleEvent(SkipBy(event.delta.toLong()))
            is CloseClicked -> {
                handleEvent(Stop)
                handleEvent(ClearPlayer)
            }
            // There is no expanded player, so expanding toggles playback.
            is ExpandClicked -> handleEvent(if (_playbackState.value.isPlaying) Pause else Resume)
            is SetPodcast -> {
                // Selecting the episode already loaded pauses it instead of reloading it from
                // playPosition.
                if (currentPodcast?.audioUrl == event.podcast.audioUrl) {
                    handleEvent(Pause)
                    return
                }
                currentPodcast = event.podcast
                _playerState.update {
                    it.copy(
                        isConnected = event.showUi,
                        title = event.podcast.title,
                        audioUrl = event.podcast.audioUrl,
                        imageUrl = event.podcast.imageUrl
                    )
                }

                // Play state, duration, finish and stop come back through these callbacks.
                podcastInteractor.loadPodcast(
                    audioUrl = event.podcast.audioUrl,
                    playPosition = event.podcast.playPosition,
                    onPlayingChanged = ::setPlaying,
                    onProgressSet = ::setProgress,
                    onFinished = ::onFinished,
                    onStopped = ::onStopped,
                )
                // Started after loading so that polling follows the new episode; it replaces any
                // loop already running.
                startProgressTimer()
            }
        }
    }
}
