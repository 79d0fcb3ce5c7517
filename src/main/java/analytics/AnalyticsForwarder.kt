/*
 * A single-method contract for reporting a playback event, with or without its podcast.
 */
package analytics

import com.fendator.capacitor.plugin.podcast.Podcast

fun interface AnalyticsForwarder {
    fun track(event: AnalyticsEvent, podcast: Podcast?)
}
