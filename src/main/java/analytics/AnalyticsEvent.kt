/*
 * Playback analytics events, each with the string sent in the event field.
 */
package analytics

enum class AnalyticsEvent(val value: String) {
    PLAYBACK_STARTED("playbackStarted"),
    PLAYBACK_PAUSED("playbackPaused"),
    PLAYBACK_FINISHED("playbackFinished"),
    PLAYBACK_STOPPED("playbackStopped"),
}
