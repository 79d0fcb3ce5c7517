/*
 * Podcast data for playback and analytics; playPosition defaults to the start.
 */
package com.fendator.capacitor.plugin.podcast

data class Podcast(
    val audioUrl: String,
    val imageUrl: String,
    val title: String,
    val subtitle: String,
    val analyticsContentType: String,
    val analyticsScope: String,
    val playPosition: Long = 0L,
)
