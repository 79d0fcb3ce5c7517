/*
 * Builds a JSObject whose event field is the event's value and hands it to the AnalyticsPresenter.
 * The podcast decides which FendatorAnalytics event name is sent.
 */
package analytics

import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.fendator.capacitor.plugin.podcast.Podcast
import com.getcapacitor.JSObject
import presenter.AnalyticsPresenter

/**
 * Turns playback analytics into FendatorAnalytics events: an activity when the podcast is known,
 * otherwise a simple event.
 */
class AnalyticsEventForwarder(private val presenter: AnalyticsPresenter) : AnalyticsForwarder {
    override fun track(event: AnalyticsEvent, podcast: Podcast?) {
        val data = JSObject().put("event", event.value)
        if (podcast == null) {
            presenter.send(FendatorAnalytics.ANALYTICS_EVENT_SIMPLE, data)
            return
        }
        // The podcast fields go into the object that already holds event, so an activity carries
        // five fields.
        data.put("contentType", podcast.analyticsContentType)
            .put("scope", podcast.analyticsScope)
            .put("title", podcast.title)
            .put("url", podcast.audioUrl)
        presenter.send(FendatorAnalytics.ANALYTICS_EVENT_ACTIVITY, data)
    }
}
