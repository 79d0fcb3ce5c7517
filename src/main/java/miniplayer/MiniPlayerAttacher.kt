/*
 * Shows a 65 dp mini player at the bottom of a CoordinatorLayout while the view model's player
 * state reports a connection, and removes it otherwise. observeViewModel feeds player-state
 * updates to setState, which calls attach or detach, and feeds playback-state updates to the
 * current MiniPlayerView. The attached flag and miniPlayerView change right away, while every
 * layout change runs later inside a MainThread.post block.
 */
package miniplayer

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.plugin.podcast.R
import com.fendator.capacitor.plugin.podcast.util.DisplayUtils
import threading.MainThread
import com.fendator.capacitor.plugin.podcast.view.MiniPlayerView
import podcast.player.CloseClicked
import podcast.player.ExpandClicked
import podcast.player.PodcastPlayerViewModel
import podcast.player.PodcastPlayerViewModel.PlaybackState
import podcast.player.PodcastPlayerViewModel.PlayerState
import kotlinx.coroutines.launch

class MiniPlayerAttacher(
    private val viewModel: PodcastPlayerViewModel,
    private val hostView: View,
    private val context: Context,
) {

    private var miniPlayerView: MiniPlayerView?= null
    /**
     * Both are read once at construction by a safe cast. If the host's params or parent are not
     * CoordinatorLayout types, they are null and the margin, addView and removeView steps do
     * nothing.
     */
    private val hostLayoutParams = hostView.layoutParams as? CoordinatorLayout.LayoutParams
    private val parentLayout = hostView.parent as? CoordinatorLayout
    private var attached = false

    private fun attach() {
        // Repeated connected states reuse the one view instead of stacking new ones.
        if (attached) return
        attached = true
        val view = MiniPlayerView(
            context = context,
            onExpandClicked = { viewModel.handleEvent(ExpandClicked) },
            onCloseClicked = { viewModel.handleEvent(CloseClicked) },
        )
        miniPlayerView = view

        // The same pixel height becomes the host's bottom margin, so the host's content ends where
        // the mini player begins.
        val miniPlayerViewHeight = DisplayUtils.dpToPx(context, 65f)
        CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, miniPlayerViewHeight).also { layoutParams ->
            layoutParams.setAnchorId(R.id.bottom_navigation)
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.anchorGravity = Gravity.BOTTOM
            // The view exists and setState gives it state right away, but it is only given its
            // params and added to the parent inside this block.
            MainThread.post(context) {
                hostLayoutParams?.bottomMargin = miniPlayerViewHeight
                hostView.requestLayout()
                view.layoutParams = layoutParams
                parentLayout?.addView(view)
            }
        }
    }

    private fun detach() {
        if (!attached) return
        attached = false
        // The posted work removes the view that was shown, not one that a later attach made.
        val view = miniPlayerView
        miniPlayerView = null
        MainThread.post(context) {
            hostLayoutParams?.bottomMargin = 0
            hostView.requestLayout()
            parentLayout?.removeView(view)
        }
    }

    private fun setPlaybackState(playbackState: PlaybackState) {
        // Updates that arrive while detached are dropped, because miniPlayerView is null then.
        miniPlayerView?.setPlaybackState(playbackState)
    }

    private fun setState(state: PlayerState) {
        if (state.isConnected) {
            attach()
            miniPlayerView?.setPlayerState(state)
        } else detach()
    }

    /**
     * Each call starts two more collectors in viewModelScope, so calling it twice delivers every
     * update twice.
     */
    fun observeViewModel() {
        viewModel.viewModelScope.launch {
            viewModel.playerState.collect(::setState)
        }
        viewModel.viewModelScope.launch {
            viewModel.playbackState.collect(::setPlaybackState)
        }
    }

}
