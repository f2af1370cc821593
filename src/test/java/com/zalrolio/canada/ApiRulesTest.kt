/*
 * Checks how AuthApi, ChannelApi and EpgApi turn raw HTTP answers into result objects, using one
 * MockWebServer shared by the whole class. The companion starts the server once and points the
 * three ktv.*.url system properties at it, so the API objects send their requests there. Each test
 * queues answers with answer() and then makes one call per queued answer, so the order of queueing
 * and calling must match exactly. A call with nothing queued meets the fail-fast disconnect.
 */
package com.zalrolio.canada

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.SocketPolicy
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The rules that the jobs rest on, against answers the stand-in never gives (a local test server). */
class ApiRulesTest {
    /**
     * Class-wide state: saved is filled when the companion is initialised, which is before
     * pointApisAtServer overrides the properties, so restore can put the earlier values back.
     */
    companion object {
        private val server = MockWebServer()
        private val properties = listOf("ktv.auth.url", "ktv.channels.url", "ktv.epg.url")
        private val saved = properties.map { System.getProperty(it) }

        @BeforeClass
        @JvmStatic
        fun pointApisAtServer() {
            // With nothing queued the server drops the connection (and the client's retry) at once.
            (server.dispatcher as QueueDispatcher).setFailFast(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
            server.start()
            System.setProperty("ktv.auth.url", server.url("").toString().trimEnd('/'))
            System.setProperty("ktv.channels.url", server.url("/api/channels").toString())
            System.setProperty("ktv.epg.url", server.url("/api/epg").toString())
        }

        @AfterClass
        @JvmStatic
        fun restore() {
            properties.zip(saved).forEach { (name, value) -> System.setProperty(name, value) }
            server.shutdown()
        }
    }

    /**
     * Queues one response. MockWebServer hands queued responses out first in, first out, so each
     * answer() is used by the next request the code under test makes.
     */
    private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun login(): LoginResult = runBlocking { AuthApi.login("user", "secret", null, null, null) }

    @Test
    fun loginTakesTokenAndReportsFailures() {
        // Token choice as pinned here: a blank access_token gives way to token even when jwt is
        // present, so t1 wins. A null access_token also gives way to token, and jwt is used only
        // when neither of the other fields is there.
        answer(200, """{"access_token":"","token":"t1","jwt":"j1"}""")
        assertEquals(LoginResult(success = true, token = "t1"), login())
        answer(200, """{"access_token":null,"token":"t2"}""")
        assertEquals("t2", login().token)
        answer(200, """{"jwt":"j1"}""")
        assertEquals("j1", login().token)
        answer(200, """{"user":"x"}""")
        // A 200 without any token field is a failure carrying a fixed message, not a success with
        // a null token.
        assertEquals(LoginResult(success = false, message = "Сервер не вернул JWT-токен"), login())
        // For error codes, a JSON detail field is shown as it is. Without one, 401 and 403 get
        // fixed texts, even when the body is not JSON, and any other code, such as 502, gets a
        // text ending in HTTP and the code.
        answer(401, """{"detail":"Аккаунт удалён"}""")
        assertEquals("Аккаунт удалён", login().message)
        answer(401, "")
        assertEquals("Неверный логин или пароль", login().message)
        answer(403, "not json")
        assertEquals("Доступ запрещён", login().message)
        answer(502, "")
        assertEquals("Ошибка сервера: HTTP 502", login().message)
        // Nothing queued: the server drops the connection.
        assertEquals("Нет подключения к интернету", login().message)
    }

    @Test
    fun sessionAndPairingAnswersMapToStates() {
        // Local helper, so each session() call consumes exactly one queued answer.
        fun session() = runBlocking { AuthApi.checkSession("token", "device") }
        // A 2xx body with entitled and access_type maps to a valid, entitled result that is
        // neither revoked nor blocked.
        answer(200, """{"entitled":true,"access_type":"subscription"}""")
        session().let { assertTrue(it.valid && it.entitled && !it.revoked && !it.blocked); assertEquals("subscription", it.accessType) }
        answer(200, """{"entitled":true,"access_type":"unlimited","expires_at":null}""")
        // A JSON null in expires_at must come out as Kotlin null, not as a text value.
        assertNull(session().expiresAt)
        // 401 sets only revoked and carries no error text. 403 sets blocked and takes the detail
        // as error. 500 sets none of the three flags and reports HTTP 500.
        answer(401, "")
        session().let { assertTrue(it.revoked && !it.valid); assertNull(it.error) }
        answer(403, """{"detail":"blocked"}""")
        session().let { assertTrue(it.blocked && !it.valid); assertEquals("blocked", it.error) }
        answer(500, "")
        session().let { assertFalse(it.valid || it.revoked || it.blocked); assertEquals("HTTP 500", it.error) }
        // A 200 without status or token reads as pending. A non-2xx code such as 410 gives the
        // error status with HTTP and the code.
        answer(200, """{"access_token":null}""")
        assertEquals(PairingStatusResult(status = "pending"), runBlocking { AuthApi.pairingStatus("c", "d") })
        answer(410, "")
        assertEquals(PairingStatusResult(status = "error", error = "HTTP 410"), runBlocking { AuthApi.pairingStatus("c", "d") })
    }

    @Test
    fun channelsFallBackAndFailLoudly() {
        // Two channels exercise the fallbacks. A blank logo_url and the text "null" in delayed_url
        // both become null. A null number and a missing name fall back to the position in the
        // list, so the second entry gets number 2 and a name ending in 2. archive_enabled with
        // archive_days 3 adds the days to the subtitle, while a missing archive_enabled means no
        // archive and 0 days.
        answer(200, """[{"id":"a","flussonic_name":"a","number":5,"name":"A","logo_url":" ","live_url":"l","delayed_url":"null","archive_enabled":true,"archive_days":3},
            {"id":"b","flussonic_name":"b","number":null,"logo_url":null,"live_url":"m","delayed_url":"d"}]""")
        val (a, b) = runBlocking { ChannelApi.loadChannels() }
        assertEquals(KtvChannel("a", "a", "A", "Прямой эфир • Архив 3 дня", "5", null, "l", null, true, 3, Color.Black), a)
        assertEquals(KtvChannel("b", "b", "Канал 2", "Прямой эфир", "2", null, "m", "d", false, 0, Color.Black), b)
        // A server error makes loadChannels throw rather than return an empty list.
        answer(500, "")
        assertTrue(runCatching { runBlocking { ChannelApi.loadChannels() } }.isFailure)
    }

    @Test
    fun epgKeepsOrderAndNullsBlankFields() {
        // The second programme starts earlier yet stays second, so no sorting is done. Blank or
        // empty strings and JSON null become null, a missing title gets a default text, and a
        // missing status becomes future.
        answer(200, """{"programmes":[{"start":20,"stop":30,"title":"B","category":"","description":null,"status":"past","dvr_url":" "},
            {"start":10,"stop":20}]}""")
        assertEquals(
            listOf(EpgProgramme(20, 30, "B", null, null, "past", null), EpgProgramme(10, 20, "Без названия", null, null, "future", null)),
            runBlocking { EpgApi.load("ch") }.programmes
        )
        // A body without a programmes array is an error, not an empty guide.
        answer(200, "{}")
        assertTrue(runCatching { runBlocking { EpgApi.load("ch") } }.isFailure)
    }

    @Test
    fun dvrUrlOnlyWithArchive() {
        // With archive enabled, buildDvrUrl combines the flussonic name (news) with the start and
        // the duration, giving archive-1000-3600. The same channel with archive switched off gives
        // null.
        val channel = KtvChannel("1", "news", "N", "", "1", null, "l", null, true, 1, Color.Black)
        assertEquals("https://media-portal.example/flu/news/archive-1000-3600.m3u8", channel.buildDvrUrl(1000, 3600))
        assertNull(channel.copy(archiveEnabled = false).buildDvrUrl(1000, 3600))
    }
}
