/*
 * Fetches the programme guide for one channel, named by its flussonic name, and parses the
 * programmes array into an EpgResult. The window of 72 hours back and 24 hours forward is fixed in
 * the query. As in the channel loader, the blocking call runs on the IO dispatcher and any HTTP,
 * body or JSON error throws instead of returning a partial result.
 */
package com.zalrolio.canada

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object EpgApi {
    private val client = OkHttpClient()

    /**
     * Read once at first use of the object; later property changes are ignored.
     */
    private val BASE_URL = System.getProperty("ktv.epg.url", "https://tv-service.example/api/epg")

    suspend fun load(flussonicName: String): EpgResult = withContext(Dispatchers.IO) {
        val url = "$BASE_URL/$flussonicName?hours_back=72&hours_forward=24"

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("EPG HTTP ${response.code}")
            }

            val body = response.body?.string()
                ?: throw IllegalStateException("EPG returned empty body")

            val root = JSONObject(body)
            // getJSONArray throws if the root has no programmes array.
            val programmesJson = root.getJSONArray("programmes")

            val programmes = buildList<EpgProgramme> {
                for (i in 0 until programmesJson.length()) {
                    val item = programmesJson.getJSONObject(i)

                    // start and stop use getLong, so one entry without them aborts the whole
                    // guide; title and status get defaults instead.
                    add(
                        EpgProgramme(
                            start = item.getLong("start"),
                            stop = item.getLong("stop"),
                            title = item.optString("title", "Без названия"),
                            category = if (item.isNull("category")) {
                                null
                            } else {
                                // Blank and JSON-null values both become null, as for description
                                // and dvr_url, so consumers only need a null check.
                                item.optString("category").takeIf { it.isNotBlank() }
                            },
                            description = if (item.isNull("description")) {
                                null
                            } else {
                                item.optString("description").takeIf { it.isNotBlank() }
                            },
                            status = item.optString("status", "future"),
                            dvrUrl = if (item.isNull("dvr_url")) {
                                null
                            } else {
                                item.optString("dvr_url").takeIf { it.isNotBlank() }
                            }
                        )
                    )
                }
            }

            EpgResult(programmes = programmes)
        }
    }
}
