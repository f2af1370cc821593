/*
 * Runs a TV client activity that shows a startup logo, then login, then channel browsing, based on
 * a saved session token and a session check repeated every 30 seconds. The token is kept in
 * private shared preferences, and every screen choice in onCreate comes from a few remembered
 * state values that the polling loop and the login callback change. ChannelSliderScreen moves
 * between the channel row, a per-channel menu, the programme guide and the player using one screen
 * value, and it remembers which screen opened the player so back returns there. EpgList loads
 * programmes for one channel, and TvCard is the focusable card that all menu entries use.
 */
package com.zalrolio.canada

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.zalrolio.canada.ui.theme.KtvTheme
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state of its own: the token lives in shared preferences and in Compose state created
 * inside setContent.
 */
class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Name of the private preferences file that holds the token; login stores under
         * KEY_AUTH_TOKEN and revocation removes it, so the two must stay in step.
         */
        private const val SESSION_PREFERENCES = "ktv_session"
        private const val KEY_AUTH_TOKEN = "auth_token"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate so the system splash is replaced
        // correctly.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Mantener la pantalla encendida mientras la app está en primer plano.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        enableEdgeToEdge()
        val preferences = getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE)
        // ANDROID_ID can be null, so a fixed fallback id is sent to AuthApi and
        // ChannelSliderScreen in that case.
        val deviceUuid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown-device"

        setContent {
            KtvTheme {
                var showStartupLogo by remember { mutableStateOf(true) }
                // Starts from the stored token, so a saved session skips login after the logo.
                var authToken by remember { mutableStateOf(preferences.getString(KEY_AUTH_TOKEN, null)) }
                // Null means no valid session answer has arrived yet, which keeps
                // SubscriptionCheckingScreen on screen instead of a wrong expired or granted
                // state.
                var isSubscriptionActive by remember { mutableStateOf<Boolean?>(null) }
                // Starts as "expired", which SubscriptionExpiredScreen sends to its default "not
                // active" text until the server sends a real access type.
                var sessionAccessType by remember { mutableStateOf("expired") }
                var isSessionBlocked by remember { mutableStateOf(false) }

                // The logo stays for a fixed 700 ms whatever the session state; the session check
                // below runs at the same time.
                LaunchedEffect(Unit) {
                    delay(700)
                    showStartupLogo = false
                }

                // Keyed on authToken, so the loop is cancelled and restarted whenever the token
                // changes; with a null token it returns at once and does no polling.
                LaunchedEffect(authToken) {
                    val token = authToken ?: return@LaunchedEffect
                    while (true) {
                        val session = AuthApi.checkSession(token, deviceUuid)
                        // Revocation clears the stored and in-memory token, resets the flags so a
                        // new login starts from the checking screen, sends the task to the
                        // background and stops polling.
                        if (session.revoked) {
                            preferences.edit().remove(KEY_AUTH_TOKEN).apply()
                            authToken = null
                            isSubscriptionActive = null
                            isSessionBlocked = false
                            moveTaskToBack(true)
                            break
                        }
                        // Blocked is checked before valid, so a reply that is both blocked and
                        // valid ends unblocked; a reply that is neither leaves every flag as it
                        // was.
                        if (session.blocked) {
                            isSessionBlocked = true
                        }
                        if (session.valid) {
                            isSessionBlocked = false
                            isSubscriptionActive = session.entitled
                            sessionAccessType = session.accessType
                        }
                        // Polls every 30 seconds for as long as the token is unchanged and the
                        // composition is alive.
                        delay(30_000)
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Black
                ) {
                    // Screens are chosen in priority order: logo, then login when the token is
                    // null or blank, then blocked, then checking or the channel screen.
                    if (showStartupLogo) {
                        // Pantalla de carga con logo
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Black),
                            contentAlignment = Alignment.Center
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.orbita_splash),
                                contentDescription = "K-TV",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .size(420.dp)
                                    .padding(4.dp)
                            )
                        }
                    } else if (authToken.isNullOrBlank()) {
                        // Saves the token before setting state; the state change restarts the
                        // session loop above with the new token.
                        LoginScreen(
                            onLoginSuccess = { token ->
                                preferences.edit().putString(KEY_AUTH_TOKEN, token).apply()
                                authToken = token
                            }
                        )
                    } else if (isSessionBlocked) {
                        BlockedAccountScreen()
                    } else {
                        // Copied to a local val so the null check can smart-cast the delegated
                        // state.
                        val entitled = isSubscriptionActive
                        if (entitled == null) {
                            SubscriptionCheckingScreen()
                        } else {
                            ChannelSliderScreen(
                                hasActiveSubscription = entitled,
                                accessType = sessionAccessType,
                                authToken = authToken ?: "",
                                deviceUuid = deviceUuid
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun BlockedAccountScreen() {
    // Shown while the last poll reported blocked; it has no actions and goes away only when a
    // later poll returns valid.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text =
                "Ваш аккаунт временно заблокирован.\n" +
                "Свяжитесь с поддержкой на support-portal.example",
            modifier = Modifier.padding(48.dp),
            color = Color.White,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun SubscriptionCheckingScreen() {
    // Placeholder shown between login or startup and the first valid session reply.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Text("Проверка доступа...", fontSize = 22.sp, color = Color(0xFFBDBDBD))
    }
}

@Composable
private fun SubscriptionExpiredScreen(accessType: String) {
    val title: String
    val message: String

    // Each branch assigns both title and message, which lets the vals be declared without an
    // initial value; any unknown accessType, including the initial "expired", takes the else text.
    when (accessType) {
        "trial_expired" -> {
            title = "Пробный период завершён"
            message =
                "Пробный период уже закончился.\n" +
                "Активируйте подписку, чтобы продолжить просмотр."
        }
        "subscription_expired" -> {
            title = "Подписка завершена"
            message =
                "Срок действия вашей подписки истёк.\n" +
                "Активируйте подписку, чтобы продолжить просмотр."
        }
        else -> {
            title = "Доступ не активен"
            message =
                "Активируйте бесплатный пробный период\n" +
                "или оформите подписку на сайте."
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // The card takes 72% of the screen width, with a dark fill and a blue border drawn on the
        // same rounded shape.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .background(Color(0xFF0D0D0D), RoundedCornerShape(20.dp))
                .border(1.dp, Color(0xFF245BFF), RoundedCornerShape(20.dp))
                .padding(horizontal = 52.dp, vertical = 42.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "ORBITA TV",
                color = Color(0xFF4F7CFF),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(22.dp))

            Text(
                text = title,
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(18.dp))

            Text(
                text = message,
                color = Color(0xFFD0D0D0),
                fontSize = 20.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(30.dp))

            Text(
                text = "Управление подпиской",
                color = Color(0xFF9A9A9A),
                fontSize = 16.sp
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = "support-portal.example",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(18.dp))

            Text(
                text = "После оплаты доступ активируется автоматически",
                color = Color(0xFF777777),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun ChannelSliderScreen(
    hasActiveSubscription: Boolean,
    accessType: String,
    authToken: String,
    deviceUuid: String
) {
    // Without an active subscription only the subscription text is shown.
    if (!hasActiveSubscription) {
        SubscriptionExpiredScreen(accessType)
        return
    }

    // Navigation is a single KtvScreen value; channel holds the channel picked from the row and is
    // kept when returning to the list.
    var screen by remember { mutableStateOf(KtvScreen.CHANNELS) }
    var channels by remember { mutableStateOf<List<KtvChannel>?>(null) }
    var channelsError by remember { mutableStateOf<String?>(null) }
    var channel by remember { mutableStateOf<KtvChannel?>(null) }
    var streamUrl by remember { mutableStateOf("") }
    // The screen that opened the player, where back returns to.
    var playerOpener by remember { mutableStateOf(KtvScreen.CHANNELS) }

    // The list is loaded once; loadChannels lets every HTTP and JSON error through.
    LaunchedEffect(Unit) {
        try {
            // On failure channels stays null, so the row below is empty and only the error text is
            // shown.
            channels = ChannelApi.loadChannels()
        } catch (e: Exception) {
            channelsError = "Не удалось загрузить список каналов"
        }
    }

    // Saves the current screen before switching to PLAYER; for example, playing from the guide
    // sets playerOpener to EPG, so back from the player returns to the guide and not to the
    // channel menu.
    fun play(url: String) {
        playerOpener = screen
        streamUrl = url
        screen = KtvScreen.PLAYER
    }

    // Local snapshot of the delegated state so the when branches can smart-cast it to non-null.
    val current = channel
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // CHANNEL_MENU or EPG with no selected channel falls through to the channel row.
        when {
            screen == KtvScreen.PLAYER -> {
                // Each branch sets up its own BackHandler, so back always moves one level up:
                // player to opener, guide to menu, menu to list.
                BackHandler { screen = playerOpener }
                KtvPlayer(streamUrl)
            }
            screen == KtvScreen.CHANNEL_MENU && current != null -> {
                BackHandler { screen = KtvScreen.CHANNELS }
                Column(Modifier.padding(48.dp)) {
                    Text(current.name, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(24.dp))
                    TvCard(onClick = { play(current.liveUrl) }) { TvCardText("Смотреть в прямом эфире") }
                    // The delayed option only appears for channels that have a delayedUrl.
                    current.delayedUrl?.let { url ->
                        TvCard(onClick = { play(url) }) { TvCardText("Смотреть с задержкой") }
                    }
                    TvCard(onClick = { screen = KtvScreen.EPG }) { TvCardText("Телепрограмма") }
                }
            }
            screen == KtvScreen.EPG && current != null -> {
                BackHandler { screen = KtvScreen.CHANNEL_MENU }
                EpgList(current, onPlay = ::play)
            }
            else -> Column(Modifier.padding(48.dp)) {
                Text("Каналы", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(24.dp))
                channelsError?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 20.sp) }
                LazyRow {
                    // While loading or after an error the list is null, and orEmpty draws an empty
                    // row.
                    items(channels.orEmpty()) { item ->
                        TvCard(
                            onClick = { channel = item; screen = KtvScreen.CHANNEL_MENU },
                            modifier = Modifier.width(260.dp),
                            color = item.backgroundColor
                        ) {
                            Text(item.logoText, color = Color(0xFF4F7CFF), fontSize = 36.sp, fontWeight = FontWeight.Bold)
                            Text(item.name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            Text(item.description, color = Color(0xFFD0D0D0), fontSize = 16.sp)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EpgList(channel: KtvChannel, onPlay: (String) -> Unit) {
    // Keyed on channel, so programmes and error reset when another channel is shown, and the
    // effect below reloads for it.
    var programmes by remember(channel) { mutableStateOf<List<EpgProgramme>?>(null) }
    var error by remember(channel) { mutableStateOf<String?>(null) }
    LaunchedEffect(channel) {
        try {
            // On failure programmes stays null and only the error line is shown.
            programmes = EpgApi.load(channel.flussonicName).programmes
        } catch (e: Exception) {
            error = "Не удалось загрузить телепрограмму"
        }
    }
    // start and stop are Unix seconds, shown as local time.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    Column(Modifier.padding(48.dp)) {
        Text("Телепрограмма: ${channel.name}", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        error?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 20.sp) }
        LazyColumn {
            // A programme that is not past, or on a channel without archive, is still listed, but
            // clicking it does nothing.
            items(programmes.orEmpty()) { programme ->
                // Only a past programme on a channel with archive can be played.
                val archived = programme.status == "past" && channel.archiveEnabled
                TvCard(modifier = Modifier.fillMaxWidth(), onClick = {
                    if (archived) {
                        (programme.dvrUrl ?: channel.buildDvrUrl(programme.start, (programme.stop - programme.start).toInt()))
                            ?.let(onPlay)
                    }
                }) {
                    // Seconds are multiplied by 1000 because Date takes milliseconds.
                    val time = timeFormat.format(Date(programme.start * 1000)) + " – " + timeFormat.format(Date(programme.stop * 1000))
                    Row {
                        Text(time, color = Color(0xFF9A9A9A), fontSize = 18.sp)
                        Spacer(Modifier.width(16.dp))
                        Text(programme.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    // Category and description are optional and are left out when null.
                    programme.category?.let { Text(it, color = Color(0xFF4F7CFF), fontSize = 14.sp) }
                    programme.description?.let { Text(it, color = Color(0xFFD0D0D0), fontSize = 14.sp) }
                }
            }
        }
    }
}

/** A D-pad focusable card with LoginScreen's blue focus border; the centre button chooses it. */
@Composable
private fun TvCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF0D0D0D),
    content: @Composable ColumnScope.() -> Unit
) {
    // Focus is tracked per card and only changes the border: 4 dp light blue when focused, 2 dp
    // darker blue otherwise.
    var focused by remember { mutableStateOf(false) }
    // Modifier order matters: onFocusChanged must come before clickable, which is the focusable
    // node it watches. The outer padding leaves a gap between cards, and the inner padding spaces
    // the content inside the border.
    Column(
        modifier
            .padding(6.dp)
            .onFocusChanged { focused = it.isFocused }
            .background(color, RoundedCornerShape(16.dp))
            .border(if (focused) 4.dp else 2.dp, if (focused) Color(0xFF68B7FF) else Color(0xFF2D78C4), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        content = content
    )
}

@Composable
private fun TvCardText(text: String) {
    // Shared label style for the channel menu entries.
    Text(text, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
}
