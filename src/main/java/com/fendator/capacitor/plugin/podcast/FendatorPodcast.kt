/*
 * Exposes podcast playback to JavaScript as a Capacitor plugin: plugin methods turn call arguments
 * into events for a PodcastPlayerViewModel, and three flow collectors turn changes in its state
 * into JS events carrying the status object built by getState. The view model is created on its
 * first use, and that creation also launches the collectors and attaches the mini player, so
 * observation starts with the first plugin call or status query. load connects the service
 * interactor, and handleOnDestroy stops it before the superclass teardown runs.
 */
package com.fendator.capacitor.plugin.podcast

import analytics.AnalyticsEventForwarder
import analytics.AnalyticsForwarder
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.FendatorPlugin
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import launch.CollectorLauncher
import launch.CollectorOwner
import launch.PresenterProvider
import miniplayer.MiniPlayerAttacher
import playback.PlaybackController
import playback.PodcastServiceInteractor
import podcast.player.ClearPlayer
import podcast.player.Pause
import podcast.player.PodcastPlayerViewModel
import podcast.player.SetPodcast
import podcast.player.SetPosition
import podcast.player.Stop
import podcast.player.UpdatePosition

@CapacitorPlugin(name = "FendatorPodcast")
class FendatorPodcast : FendatorPlugin() {
    private companion object {
        const val EVENT_PAUSE = "podcastPlaybackPaused"
        const val EVENT_PLAY = "podcastPlaybackStarted"
        const val EVENT_PROGRESS_UPDATED = "podcastPlaybackUpdated"

        const val STATE_PLAYING = "playing"
        const val STATE_PAUSED = "paused"
        const val STATE_STOPPED = "stopped"
    }

    /**
     * Stays null until the view model is first created, because only onViewModelInitialized
     * assigns it.
     */
    private var miniPlayerAttacher: MiniPlayerAttacher? = null

    private val podcastServiceInteractor: PodcastServiceInteractor by lazy {
        PlaybackController(context)
    }

    private val analyticsEventForwarder: AnalyticsForwarder by lazy {
        AnalyticsEventForwarder(PresenterProvider.get(bridge).presenter)
    }

    /**
     * Built once on first access; the also block runs onViewModelInitialized exactly once, so
     * collectors are never launched twice.
     */
    private val viewModel: PodcastPlayerViewModel by lazy {
        PodcastPlayerViewModel(podcastServiceInteractor, analyticsEventForwarder).also {
            onViewModelInitialized(it)
        }
    }

    @PluginMethod
    fun play(call: PluginCall) {
        // The url is the only required argument: without it the call is rejected and the view
        // model is never touched, while the other strings fall back to empty text or analytics
        // defaults.
        val podcastUrl = call.getString("url") ?: run {
            call.reject("podcast url is empty")
            return
        }
        val podcastImageUrl = call.getString("image").orEmpty()
        val podcastTitle = call.getString("title").orEmpty()
        val subTitle = call.getString("subtitle").orEmpty()
        val analyticsContentType = call.getString("analyticsContentType") ?: "audio"
        val analyticsScope = call.getString("analyticsScope") ?: "PodcastPlugin"

        val podcast = Podcast(
            podcastUrl,
            podcastImageUrl,
            podcastTitle,
            subTitle,
            analyticsContentType,
            analyticsScope
        )

        // An absent displayUI counts as true, so the mini player is enabled unless JS passes
        // false.
        val miniPlayerEnabled = call.getBoolean("displayUI") ?: true
        viewModel.handleEvent(SetPodcast(podcast, miniPlayerEnabled))
        call.resolve()
    }

    @PluginMethod
    fun pause(call: PluginCall) {
        viewModel.handleEvent(Pause)
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        viewModel.handleEvent(Stop)
        // Stop is sent before ClearPlayer, so playback ends before the player state is cleared.
        viewModel.handleEvent(ClearPlayer)
        call.resolve()
    }

    @PluginMethod
    fun setPosition(call: PluginCall) {
        val position = call.getInt("position") ?: run {
            call.reject("Position is required")
            return
        }

        viewModel.handleEvent(SetPosition(position))
        call.resolve()
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        call.resolve(getState())
    }

    @PluginMethod
    fun updatePosition(call: PluginCall) {
        // Unlike setPosition, this passes a relative delta to UpdatePosition rather than an
        // absolute position.
        val delta = call.getInt("delta") ?: run {
            call.reject("Delta is required")
            return
        }

        viewModel.handleEvent(UpdatePosition(delta))
        call.resolve()
    }

    override fun load() {
        super.load()
        // Connects the playback service as soon as the plugin loads, before any JS call arrives.
        podcastServiceInteractor.connect()
    }

    override fun handleOnDestroy() {
        // The interactor is stopped before super.handleOnDestroy so it is released while the
        // plugin is still intact.
        podcastServiceInteractor.onStop()
        super.handleOnDestroy()
    }

    internal fun updateProgress(playStateChanged: Boolean) {
        val state = viewModel.playbackState.value

        /**
         * Called by the collectors both when the play state changes and when the position changes.
         */
        val jsEventName = if (playStateChanged) {
            // Example: isPlaying false with progress 0 returns without any event, while isPlaying
            // false with progress 5000 sends podcastPlaybackPaused.
            if (state.isPlaying) EVENT_PLAY else {
                /**
                 * state.progress - means that playback has started, only then we want to notify that
                 * playback is paused. Otherwise, no paused event is sent while nothing has been played yet.
                 */
                if (state.progress != 0L) EVENT_PAUSE else return
            }
        } else {
            // Reached for position changes; these are reported whether or not playback is running.
            EVENT_PROGRESS_UPDATED
        }

        notifyListeners(
            jsEventName, getState(
                state = when (state.isPlaying) {
                    true -> STATE_PLAYING
                    false -> STATE_PAUSED
                }
            )
        )
    }

    internal fun getState(state: String? = null) = JSObject().apply {
        val playerState: PodcastPlayerViewModel.PlayerState = viewModel.playerState.value
        val playbackState: PodcastPlayerViewModel.PlaybackState = viewModel.playbackState.value

        // A disconnected player reports stopped even if the playback state still says it is
        // playing.
        val stateName = when {
            !playerState.isConnected -> STATE_STOPPED
            playbackState.isPlaying -> STATE_PLAYING
            /**
             * callers may pass an explicit state, because this method is used by the listeners
             * both for play/pause changes and for progress changes.
             */
            else -> STATE_PAUSED
        }

        put("source", playerState.audioUrl)
        put("duration", playbackState.progressMax)
        put("position", playbackState.progress)
        // A fixed value of 100, not read from the view model.
        put("interval", 100L)
        // A caller-supplied state wins over the computed stateName.
        put("state", state ?: stateName)
    }

    private fun onViewModelInitialized(
        viewModel: PodcastPlayerViewModel,
        owner: CollectorOwner? = null
    ) {
        // distinctUntilChanged makes this collector call updateProgress only when isPlaying
        // actually flips, not on every playback state update.
        CollectorLauncher.launch(this, owner) {
            viewModel.playbackState
                .map { it.isPlaying }
                .distinctUntilChanged()
                .collect { updateProgress(true) }
        }

        // Each distinct progress value triggers a podcastPlaybackUpdated event through
        // updateProgress(false).
        CollectorLauncher.launch(this, owner) {
            viewModel.playbackState
                .map { it.progress }
                .distinctUntilChanged()
                .collect { updateProgress(false) }
        }

        // sends a "stopped" update whenever the player gets disconnected
        CollectorLauncher.launch(this, owner) {
            // The filter keeps only transitions to disconnected, so reconnection sends nothing
            // here.
            viewModel.playerState
                .map { it.isConnected }
                .distinctUntilChanged()
                .filter { !it }
                .collect { notifyListeners(EVENT_PROGRESS_UPDATED, getState(STATE_STOPPED)) }
        }

        // The attacher gets the same view model as the plugin, so the mini player and the JS
        // events share one state source.
        miniPlayerAttacher = MiniPlayerAttacher(viewModel, bridge.webView, context)
        miniPlayerAttacher?.observeViewModel()
    }
}
