/*
 * Client for an HTTP JSON authentication service, covering password login, a two-step device
 * pairing flow (start, then status polls) and a bearer-token session check. Each public call
 * switches to the IO dispatcher, opens a new HttpURLConnection, sends JSON or query parameters,
 * and passes the reply through readResponse and parseJson, so a missing or malformed body becomes
 * an empty JSONObject instead of an exception. Outcomes are returned as result objects rather than
 * thrown, and any exception maps to one fixed connectivity message. Each opened connection is
 * disconnected in finally, and the base URL is the only state the calls share.
 */
package com.zalrolio.canada

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AuthApi {

    /**
     * Read once when the object is initialised, from the JVM system property ktv.auth.url, with
     * the built-in default as fallback; endpoint paths are appended directly, so a trailing slash
     * in the property would produce a double slash.
     */
    private val API_BASE_URL = System.getProperty("ktv.auth.url", "https://stream-host.example")

    /**
     * Null or blank device fields are left out of the JSON rather than sent empty. On 2xx the
     * token is the first non-blank of access_token, token and jwt, and a 2xx carrying none of them
     * is reported as a failure.
     */
    suspend fun login(
        login: String,
        password: String,
        deviceUuid: String?,
        deviceName: String?,
        androidVersion: String?
    ): LoginResult = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$API_BASE_URL/api/client/login").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }

            val payload = JSONObject().apply {
                put("login", login)
                put("password", password)
                if (!deviceUuid.isNullOrBlank()) put("device_uuid", deviceUuid)
                if (!deviceName.isNullOrBlank()) put("device_name", deviceName)
                if (!androidVersion.isNullOrBlank()) put("android_version", androidVersion)
            }

            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            val body = readResponse(conn, code)
            val json = parseJson(body)

            if (code in 200..299) {
                // The isNull check stops an explicit JSON null from being read as text by
                // optString, so {"access_token": null, "token": "abc"} falls through to "abc".
                val token = (if (json.isNull("access_token")) "" else json.optString("access_token")).ifBlank {
                    json.optString("token")
                }.ifBlank {
                    json.optString("jwt")
                }
                if (token.isNotBlank()) {
                    LoginResult(success = true, token = token)
                } else {
                    LoginResult(success = false, message = "Сервер не вернул JWT-токен")
                }
            } else {
                val detail = json.optString("detail")
                // A server-supplied detail takes priority over the status-based messages: a 401
                // with {"detail":"Locked"} shows Locked, while a 401 with an empty body shows the
                // fixed wrong-credentials text.
                val message = when {
                    detail.isNotBlank() -> detail
                    code == 401 -> "Неверный логин или пароль"
                    code == 403 -> "Доступ запрещён"
                    else -> "Ошибка сервера: HTTP $code"
                }
                LoginResult(success = false, message = message)
            }
        } catch (e: Exception) {
            LoginResult(success = false, message = "Нет подключения к интернету")
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Requests a pairing code for this device; the returned code and lifetime are what
     * pairingStatus later takes, together with the same device UUID.
     */
    suspend fun startPairing(
        deviceUuid: String,
        deviceName: String,
        androidVersion: String
    ): PairingStartResult = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$API_BASE_URL/api/pairing/start").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }

            val payload = JSONObject().apply {
                put("device_uuid", deviceUuid)
                put("device_name", deviceName)
                put("android_version", androidVersion)
            }

            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            val body = readResponse(conn, code)
            val json = parseJson(body)

            if (code in 200..299) {
                PairingStartResult(
                    success = true,
                    code = json.optString("code"),
                    expiresIn = json.optInt("expires_in", 600)
                )
            } else {
                val detail = json.optString("detail").ifBlank { "HTTP $code" }
                PairingStartResult(success = false, error = detail)
            }
        } catch (_: Exception) {
            PairingStartResult(success = false, error = "Нет подключения к интернету")
        } finally {
            conn?.disconnect()
        }
    }

    suspend fun pairingStatus(code: String, deviceUuid: String): PairingStatusResult = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            // Both values are URL-encoded so characters such as & or spaces cannot break the query
            // string.
            val encodedCode = java.net.URLEncoder.encode(code, "UTF-8")
            val encodedDevice = java.net.URLEncoder.encode(deviceUuid, "UTF-8")
            val url = "$API_BASE_URL/api/pairing/status?code=$encodedCode&device_uuid=$encodedDevice"
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Accept", "application/json")
            }

            // From here on, code means the HTTP status and shadows the pairing-code parameter,
            // which is not needed after the URL is built.
            val code = conn.responseCode
            val body = readResponse(conn, code)
            val json = parseJson(body)

            if (code in 200..299) {
                // A 2xx without a status field is treated as still pending; token stays null
                // unless access_token is non-blank and not null.
                val status = json.optString("status", "pending")
                val token = if (json.isNull("access_token")) null else json.optString("access_token").takeIf { it.isNotBlank() }
                PairingStatusResult(status = status, token = token)
            } else {
                val detail = json.optString("detail").ifBlank { "HTTP $code" }
                PairingStatusResult(status = "error", error = detail)
            }
        } catch (_: Exception) {
            PairingStatusResult(status = "error", error = "Нет подключения к интернету")
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * 401 and 403 set their own flags so callers can tell an unauthorized token from refused
     * access, while other statuses carry only an error text.
     */
    suspend fun checkSession(token: String, deviceUuid: String): SessionCheckResult = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val encodedDevice = java.net.URLEncoder.encode(deviceUuid, "UTF-8")
            val url = "$API_BASE_URL/api/client/session?device_uuid=$encodedDevice"
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }

            val code = conn.responseCode
            val body = readResponse(conn, code)
            val json = parseJson(body)

            when (code) {
                in 200..299 -> SessionCheckResult(
                    success = true,
                    entitled = json.optBoolean("entitled", false),
                    accessType = json.optString("access_type", "expired"),
                    expiresAt = if (json.isNull("expires_at")) null else json.optString("expires_at").takeIf { it.isNotBlank() }
                )
                // ifBlank { null } turns an empty detail into a null error, whereas the other
                // failure branches always supply a text.
                401 -> SessionCheckResult(success = false, unauthorized = true, error = json.optString("detail").ifBlank { null })
                403 -> SessionCheckResult(success = false, forbidden = true, error = json.optString("detail").ifBlank { null })
                else -> SessionCheckResult(success = false, error = "HTTP $code")
            }
        } catch (_: Exception) {
            SessionCheckResult(success = false, error = "Нет подключения к интернету")
        } finally {
            conn?.disconnect()
        }
    }

    // Reads the body from the input stream on 2xx, otherwise from the error stream
    private fun readResponse(connection: HttpURLConnection, code: Int): String = try {
        // errorStream can be null when there is no body, and the elvis turns that into an empty
        // string; read failures likewise give an empty string.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        stream?.bufferedReader()?.use { it.readText() } ?: ""
    } catch (_: Exception) {
        ""
    }

    /**
     * A blank body, invalid JSON or a top-level array yields an empty object, so the callers' opt
     * lookups simply return their defaults.
     */
    private fun parseJson(body: String): JSONObject = try {
        if (body.isBlank()) JSONObject() else JSONObject(body)
    } catch (_: Exception) {
        JSONObject()
    }
}
