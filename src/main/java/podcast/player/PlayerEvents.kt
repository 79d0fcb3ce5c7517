/*
 * Player events for the podcast view model: plain signals as objects, and those carrying a
 * position, offset or delta as data classes.
 */
package podcast.player

import podcast.player.PodcastPlayerViewModel.PlayerEvent

object Play : PlayerEvent
object Pause : PlayerEvent
object Resume : PlayerEvent
object Interrupt : PlayerEvent
object Stop : PlayerEvent
object ClearPlayer : PlayerEvent
object CloseClicked : PlayerEvent
object ExpandClicked : PlayerEvent
data class Seek(val position: Long) : PlayerEvent
data class SkipBy(val offset: Long) : PlayerEvent
data class SetPosition(val position: Int) : PlayerEvent
data class UpdatePosition(val delta: Int) : PlayerEvent
