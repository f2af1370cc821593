package com.zalrolio.canada

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.zalrolio.canada.ui.theme.KtvTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    companion object {
        private const val SESSION_PREFERENCES = "ktv_session"
        private const val KEY_AUTH_TOKEN = "auth_token"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Mantener la pantalla encendida mientras la app está en primer plano.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        enableEdgeToEdge()
        val preferences = getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE)
        val deviceUuid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        setContent {
            KtvTheme {
                var showStartupLogo by remember { mutableStateOf(true) }
                // Reads the token persisted by a previous login, so an existing session skips the
                // login screen on restart.
                var authToken by remember { mutableStateOf(preferences.getString(KEY_AUTH_TOKEN, null)) }
                // Null means the subscription has not been checked yet; it is distinct from false,
                // which means not entitled.
                var isSubscriptionActive by remember { mutableStateOf<Boolean?>(null) }
                // Starts as "expired" so that a value exists before the first valid session
                // response replaces it.
                var sessionAccessType by remember { mutableStateOf("expired") }
                var isSessionBlocked by remember { mutableStateOf(false) }

                // The startup logo is shown for 700 ms regardless of the session state.
                LaunchedEffect(Unit) {
                    delay(700)
                    showStartupLogo = false
                }

                // Restarts whenever authToken changes: setting it to null on revocation ends this
                // loop, and a new login starts a fresh one. The session is re-checked every 30
                // seconds for as long as the token stays unchanged.
                LaunchedEffect(authToken) {
                    val token = authToken ?: return@LaunchedEffect
                    while (true) {
                        val session = AuthApi.checkSession(token, deviceUuid)
                        // A revoked session clears the stored token and all session state, then
                        // sends the app to the background. The next composition shows the login
                        // screen.
                        if (session.revoked) {
                            preferences.edit().remove(KEY_AUTH_TOKEN).apply()
                            authToken = null
                            isSubscriptionActive = null
                            isSessionBlocked = false
                            moveTaskToBack(true)
                            break
                        }
                        // Blocked is only ever cleared by a later valid response, so a response
                        // that is neither blocked nor valid keeps the previous state.
                        if (session.blocked) {
                            isSessionBlocked = true
                        }
                        // Subscription and access type are only updated from a valid response.
                        // Until the first one arrives, isSubscriptionActive stays null and the
                        // checking screen is shown.
                        if (session.valid) {
                            isSessionBlocked = false
                            isSubscriptionActive = session.entitled
                            sessionAccessType = session.accessType
                        }
                        delay(30_000)
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Black
                ) {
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
                        // The token is persisted before it is set in state, which triggers the
                        // session polling effect.
                        LoginScreen(
                            onLoginSuccess = { token ->
                                preferences.edit().putString(KEY_AUTH_TOKEN, token).apply()
                                authToken = token
                            }
                        )
                    } else if (isSessionBlocked) {
                        BlockedAccountScreen()
                    } else {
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
