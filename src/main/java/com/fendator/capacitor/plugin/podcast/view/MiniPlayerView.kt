/*
 * Builds its views in code as a horizontal row of cover, details column and two buttons. The
 * column stacks the title, the progress bar and a row of elapsed and remaining text. The two
 * callbacks are wired to the buttons at construction. setPlayerState fills the cover and title,
 * and setPlaybackState fills the progress and times, so the owner calls each when the matching
 * state changes.
 */
package com.fendator.capacitor.plugin.podcast.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import coil.load
import podcast.player.PodcastPlayerViewModel.PlaybackState
import podcast.player.PodcastPlayerViewModel.PlayerState

/**
 * The mini player under the web view: cover, title, progress with elapsed and remaining time, and
 * an expand and a close control.
 */
class MiniPlayerView(
    context: Context,
    onExpandClicked: () -> Unit,
    onCloseClicked: () -> Unit,
) : LinearLayout(context) {

    private val cover = ImageView(context).apply { setBackgroundColor(Color.DKGRAY) }
    private val title = text(16f)
    private val minutes = text(12f)
    private val remaining = text(12f)
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val expandButton = button("Expand", onExpandClicked)
    private val closeButton = button("Close", onCloseClicked)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.rgb(0x20, 0x21, 0x24))
        // 56 dp in pixels, truncated; at density 2.75 that is 154.
        val size = (56 * resources.displayMetrics.density).toInt()
        addView(cover, LayoutParams(size, size))
        val details = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(title)
            addView(progress)
            addView(LinearLayout(context).apply {
                // Zero width with weight 1 lets the elapsed text take the spare room, pushing the
                // remaining time to the right edge.
                addView(minutes, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                addView(remaining)
            })
        }
        // The details column likewise takes all the width the cover and buttons leave.
        addView(details, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(expandButton)
        addView(closeButton)
    }

    private fun text(size: Float) = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = size
        maxLines = 1
    }

    private fun button(label: String, onClick: () -> Unit) = Button(context).apply {
        text = label
        setOnClickListener { onClick() }
    }

    fun setPlayerState(state: PlayerState) {
        title.text = state.title
        cover.load(state.imageUrl)
    }

    fun setPlaybackState(state: PlaybackState) {
        // The Long values are cut to Int, which is what ProgressBar takes.
        progress.max = state.progressMax.toInt()
        progress.progress = state.progress.toInt()
        minutes.text = state.minutesText
        // Pads the seconds to two digits: a pair of 3 and "5" shows -3:05.
        remaining.text = "-${state.remainingTime.first}:${state.remainingTime.second.padStart(2, '0')}"
    }
}
