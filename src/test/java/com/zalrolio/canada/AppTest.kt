/*
 * Drives MainActivity end to end under Robolectric on a 1280 by 720 landscape screen, against the
 * HTTP server whose base URL is the ktv.auth.url system property. stub() talks to that server
 * directly, both to change its state through its /stub/ paths and to read what it would send the
 * app. The helpers build on each other: subscribedUser() grants a subscription and logs in through
 * the UI, and subscribedUserOnChannel() then opens a channel's menu. player() and playerUrl()
 * search the activity's views for the PlayerView to read the loaded media item. Server state such
 * as grants and revoked tokens outlives a test; only the outage flag is set back, in a finally
 * block.
 */
package com.zalrolio.canada

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job from MainActivity, against the stand-in in stubs/ (started by the build). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Read once per test instance; !! fails at once if the property is unset.
     */
    private val stubUrl = System.getProperty("ktv.auth.url")!!

    /**
     * Sends a GET when body is null and a POST with that body otherwise. Reading inputStream
     * throws an IOException for an error status, so a failing server call fails the test.
     */
    private fun stub(path: String, body: String? = null): String {
        val conn = URL(stubUrl + path).openConnection() as HttpURLConnection
        // Passing an empty string still switches to POST, which the /stub/grant, /stub/revoke and
        // /stub/outage paths require.
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Polls for up to 20 s until some node's text equals the given text exactly. On timeout,
     * waitUntil throws and the test fails.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the login heading first, because the fields are not there until the start screen
     * gives way.
     */
    private fun typeLogin(login: String, password: String) {
        waitFor("Вход по логину")
        compose.onNodeWithText("Логин").performTextInput(login)
        compose.onNodeWithText("Пароль").performTextInput(password)
    }

    private fun logIn(login: String, password: String) {
        typeLogin(login, password)
        compose.onNodeWithText("ВОЙТИ").performClick()
    }

    /**
     * Reads the token from the ktv_session preferences; null means no session is stored.
     */
    private fun savedToken() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("ktv_session", Context.MODE_PRIVATE).getString("auth_token", null)

    /**
     * The grant comes before launch, so the first session check after logging in already sees anna
     * as subscribed. The channel title Кино marks that the channel list has loaded.
     */
    private fun subscribedUser(): ActivityScenario<MainActivity> {
        stub("/stub/grant?login=anna", "")
        val scenario = launch()
        logIn("anna", "anna123")
        waitFor("Кино")
        return scenario
    }

    /**
     * Opens a channel's menu; the guide entry's label shows that the menu is open.
     */
    private fun subscribedUserOnChannel(name: String): ActivityScenario<MainActivity> {
        val scenario = subscribedUser()
        compose.onNodeWithText(name).performClick()
        waitFor("Телепрограмма")
        return scenario
    }

    /**
     * Searches the view tree depth-first and returns the first PlayerView, or null when none is
     * attached.
     */
    private fun findPlayerView(view: View): PlayerView? =
        view as? PlayerView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findPlayerView(it) }

    /**
     * onActivity runs the block on the main thread and returns after it, so the captured value is
     * set by the time it is read.
     */
    private fun player(scenario: ActivityScenario<MainActivity>): Player? {
        var player: Player? = null
        scenario.onActivity { player = findPlayerView(it.window.decorView)?.player }
        return player
    }

    /**
     * Waits up to 10 s for a media item, then returns the URI the item was built from.
     */
    private fun playerUrl(scenario: ActivityScenario<MainActivity>): String {
        compose.waitUntil(10_000) { player(scenario)?.currentMediaItem != null }
        return player(scenario)!!.currentMediaItem!!.localConfiguration!!.uri.toString()
    }

    /**
     * Goes through the dispatcher so the activity's own back callbacks run, then lets Compose
     * settle before the next assertion.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun startShowsLogoThenLoginScreen() {
        // With the Compose clock frozen, the logo is still on screen when it is checked. Letting
        // the clock run again moves the app on to login.
        compose.mainClock.autoAdvance = false
        launch()
        compose.onNodeWithContentDescription("K-TV").assertExists()
        compose.mainClock.autoAdvance = true
        waitFor("Вход по логину")
    }

    @Test
    fun loginByPasswordReachesSessionCheck() {
        launch()
        waitFor("Вход по логину")
        // Empty fields are checked one at a time: first the login, then, once the login is filled,
        // the password.
        compose.onNodeWithText("ВОЙТИ").performClick()
        waitFor("Введите логин")
        compose.onNodeWithText("Логин").performTextInput("ivan")
        compose.onNodeWithText("ВОЙТИ").performClick()
        waitFor("Введите пароль")
        compose.onNodeWithText("Пароль").performTextInput("wrong")
        compose.onNodeWithText("ВОЙТИ").performClick()
        waitFor("Неверный логин или пароль")
        // performTextInput appends to the field, so the wrong password is cleared first.
        compose.onNodeWithText("Пароль").performTextClearance()
        compose.onNodeWithText("Пароль").performTextInput("ivan123")
        compose.onNodeWithText("ВОЙТИ").performClick()
        // ivan's access type is trial_expired and the stand-in answers unpaid.
        waitFor("Пробный период завершён")
        assertNotNull(savedToken())
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun enterReleasedInPasswordFieldLogsIn() {
        launch()
        typeLogin("olga", "olga123")
        // Key events go to the focused node, so the password field is focused before Enter is
        // sent.
        compose.onNodeWithText("Пароль").requestFocus()
        compose.onNodeWithText("Пароль").performKeyInput { pressKey(Key.Enter) }
        waitFor("Подписка завершена")
    }

    @Test
    fun approvedPairingCodeLogsTheTvIn() {
        launch()
        // The QR screen comes up on its own. The code is then read from the server's last issued
        // pairing and approved as a phone would, while the app polls for the result.
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("Отсканируйте QR-код телефоном").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("KAPPA STREAM activation QR").assertExists()
        val code = stub("/stub/pairings")
        stub("/api/pairing/approve", """{"code":"$code","login":"petr","password":"petr123"}""")
        // petr's access type "expired" has no text of its own.
        waitFor("Доступ не активен")
        assertNotNull(savedToken())
    }

    @Test
    fun blockedAccountIsShownBlocked() {
        launch()
        logIn("boris", "boris123")
        waitFor("Ваш аккаунт временно заблокирован.\nСвяжитесь с поддержкой на support-portal.example")
    }

    @Test
    fun revokedSessionReturnsToLogin() {
        launch()
        logIn("petr", "petr123")
        waitFor("Доступ не активен")
        // Removes every token the server holds for petr. Advancing the Compose clock by 31 s lets
        // time-driven work in the app run, after which the app must be back at login with the
        // token removed.
        stub("/stub/revoke?login=petr", "")
        compose.mainClock.advanceTimeBy(31_000)
        waitFor("Вход по логину")
        assertNull(savedToken())
    }

    @Test
    fun savedSessionSkipsLoginOnRestart() {
        // close() ends the first activity, but the saved preferences survive it, so the second
        // launch goes straight to the channel list.
        subscribedUser().close()
        launch()
        waitFor("Первый")
        assertTrue(compose.onAllNodesWithText("Вход по логину").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun channelListShowsChannelsOrError() {
        subscribedUser().use {
            // [0] is used because texts such as 1 or 3 can appear on more than one node. Channel
            // numbers, names and subtitles are all expected on screen.
            for (text in listOf("1", "Первый", "Прямой эфир • Архив 3 дня", "Новости 24", "Прямой эфир", "3", "7", "Спорт")) {
                compose.onAllNodesWithText(text)[0].assertExists()
            }
        }
        // The outage flag is server-wide, so it is switched off in finally even when waitFor times
        // out. Otherwise later tests would meet failing channel and guide requests.
        stub("/stub/outage?on=true", "")
        try {
            launch()
            waitFor("Не удалось загрузить список каналов")
        } finally {
            stub("/stub/outage?on=false", "")
        }
    }

    @Test
    fun channelMenuOffersDelayedOnlyWhenPresent() {
        // Первый offers a delayed stream and Новости 24 does not, so the delayed item must show
        // only for the first.
        val scenario = subscribedUserOnChannel("Первый")
        compose.onNodeWithText("Смотреть в прямом эфире").assertExists()
        compose.onNodeWithText("Смотреть с задержкой").assertExists()
        back(scenario)
        compose.onNodeWithText("Новости 24").performClick()
        waitFor("Смотреть в прямом эфире")
        compose.onNodeWithText("Телепрограмма").assertExists()
        assertTrue(compose.onAllNodesWithText("Смотреть с задержкой").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun guideShowsProgrammesAndPlaysArchive() {
        val scenario = subscribedUserOnChannel("Кино")
        compose.onNodeWithText("Телепрограмма").performClick()
        // Fetches the same guide window the app asks for, so the expected time labels follow the
        // server's current clock.
        val programmes = JSONObject(stub("/api/epg/kino?hours_back=72&hours_forward=24")).getJSONArray("programmes")
        // Labels use HH:mm in the default locale and time zone, with epoch seconds multiplied by
        // 1000. For example, start 3600 formats as the local time one hour after the epoch.
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        fun time(i: Int) = programmes.getJSONObject(i).let {
            format.format(Date(it.getLong("start") * 1000)) + " – " + format.format(Date(it.getLong("stop") * 1000))
        }
        waitFor(time(0))
        compose.onAllNodesWithText("Классика кино")[0].assertExists()
        compose.onAllNodesWithText("Фильм из золотой коллекции")[0].assertExists()
        // The oldest programme is past but older than kino's one archive day: no dvr_url.
        val oldest = programmes.getJSONObject(0)
        compose.onAllNodesWithText(time(0))[0].performClick()
        // The app builds the archive URL itself from the start and the duration; for example,
        // start 1000 and stop 4600 give archive-1000-3600.
        assertEquals(
            "https://media-portal.example/flu/kino/archive-${oldest.getLong("start")}-${oldest.getLong("stop") - oldest.getLong("start")}.m3u8",
            playerUrl(scenario)
        )
        back(scenario)
        // Index of the latest past programme, whose dvr_url from the server the app is expected to
        // play as given.
        val last = (0 until programmes.length()).last { programmes.getJSONObject(it).getString("status") == "past" }
        // Scrolls the lazy list first, because items off screen may not be composed and so cannot
        // be found. onNode needs exactly one scrollable node.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(last)
        compose.onAllNodesWithText(time(last))[0].performClick()
        assertEquals(programmes.getJSONObject(last).getString("dvr_url"), playerUrl(scenario))
    }

    @Test
    fun playbackPlaysChosenUrlAndBackReleasesPlayer() {
        val scenario = subscribedUserOnChannel("Первый")
        compose.onNodeWithText("Смотреть в прямом эфире").performClick()
        assertEquals("$stubUrl/streams/pervyi/index.m3u8", playerUrl(scenario))
        val player = player(scenario)!!
        // The player's own request reaches the stand-in's stream path.
        var tries = 0
        // Runs at most about 100 rounds. Each round lets the main looper run 100 ms of virtual
        // time and sleeps 50 ms, so the player's loading work can reach the server.
        while (!stub("/stub/streams").contains("/streams/pervyi/index.m3u8") && tries++ < 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        assertTrue(stub("/stub/streams").contains("/streams/pervyi/index.m3u8"))
        back(scenario)
        waitFor("Смотреть с задержкой")
        // After back, no PlayerView is left in the tree, and the player taken earlier no longer
        // has a media item.
        assertNull(player(scenario))
        assertNull(player.currentMediaItem)
        // The same player path now loads the delayed URL.
        compose.onNodeWithText("Смотреть с задержкой").performClick()
        assertEquals("$stubUrl/streams/pervyi/delayed.m3u8", playerUrl(scenario))
    }
}
