/*
 * Downloads the channel list as a JSON array over HTTP and turns each element into a KtvChannel,
 * keeping the array order. The blocking OkHttp call runs on the IO dispatcher. A non-success
 * status, a missing body, a body that is not a JSON array, or any element without live_url throws
 * and discards the whole list, so callers must catch exceptions.
 */
package com.zalrolio.canada

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

object ChannelApi {
    private val client = OkHttpClient()
    /**
     * Read once, when the object is first used, so changing the system property later has no
     * effect.
     */
    private val CHANNELS_URL = System.getProperty("ktv.channels.url", "https://tv-service.example/api/channels")

    suspend fun loadChannels(): List<KtvChannel> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(CHANNELS_URL)
            .get()
            .build()

        // use closes the response on every path, including the throws below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Channels API HTTP ${response.code}")
            }

            val body = response.body?.string()
                ?: throw IllegalStateException("Channels API returned empty body")

            val array = JSONArray(body)
            buildList<KtvChannel> {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)

                    // A missing or null number falls back to the 1-based position, so the third
                    // element becomes 3; optInt also falls back when the value cannot be read as
                    // an int.
                    val number = if (item.isNull("number")) {
                        i + 1
                    } else {
                        item.optInt("number", i + 1)
                    }

                    // isNull is also true for a missing key, so absent, null and blank logo_url
                    // all give null.
                    val logoUrl = if (item.isNull("logo_url")) {
                        null
                    } else {
                        item.optString("logo_url").takeIf { it.isNotBlank() }
                    }

                    val archiveEnabled = item.optBoolean("archive_enabled", false)
                    val archiveDays = item.optInt("archive_days", 0)

                    // logoText is the channel number as text (7 gives "7"); optString returns an
                    // empty string when id or flussonic_name is missing, and the literal text null
                    // in delayed_url counts as absent.
                    add(
                        KtvChannel(
                            id = item.optString("id"),
                            flussonicName = item.optString("flussonic_name"),
                            name = item.optString("name", "Канал $number"),
                            description = if (archiveEnabled) {
                                "Прямой эфир • Архив $archiveDays дня"
                            } else {
                                "Прямой эфир"
                            },
                            logoText = number.toString(),
                            logoUrl = logoUrl,
                            liveUrl = item.getString("live_url"),
                            delayedUrl = item.optString("delayed_url", "")
                                .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
                            archiveEnabled = archiveEnabled,
                            archiveDays = archiveDays,
                            backgroundColor = Color.Black
                        )
                    )
                }
            }
        }
    }
}
