/*
 * Describes one TV channel: its display data, its live and delayed stream URLs and its archive
 * settings, and builds archive (DVR) playlist URLs from them.
 */
package com.zalrolio.canada

import androidx.compose.ui.graphics.Color

data class KtvChannel(
    val id: String,
    val flussonicName: String,
    val name: String,
    val description: String,
    val logoText: String,
    val logoUrl: String?,
    val liveUrl: String,
    val delayedUrl: String?,
    val archiveEnabled: Boolean,
    val archiveDays: Int,
    val backgroundColor: Color
) {
    /**
     * Returns null when archiveEnabled is false; otherwise it puts flussonicName, start time and
     * duration into the path, so from 1000 and 3600 it ends in archive-1000-3600.m3u8.
     */
    fun buildDvrUrl(fromUnix: Long, durationSeconds: Int): String? =
        if (!archiveEnabled) null
        else "https://media-portal.example/flu/$flussonicName/archive-$fromUnix-$durationSeconds.m3u8"
}
