/*
 * Event that loads an episode, optionally showing the player UI.
 */
package podcast.player

import com.fendator.capacitor.plugin.podcast.Podcast

data class SetPodcast(
    val podcast: Podcast,
    val showUi: Boolean,
): PodcastPlayerViewModel.PlayerEvent
