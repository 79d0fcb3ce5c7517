package playback

/**
 * What the podcast plugin and its view model ask of the playback service.
 */
interface PodcastServiceInteractor {
    fun connect()

    fun onStop()

    fun play()

    fun pause()

    fun seek(position: Long)

    fun loadPodcast(
        audioUrl: String,
        playPosition: Long,
        onPlayingChanged: (Boolean) -> Unit,
        onProgressSet: (Long) -> Unit,
        onFinished: () -> Unit,
        onStopped: () -> Unit,
    )

    fun trackProgress(onPosition: (Long) -> Unit)

    fun stop()
}
