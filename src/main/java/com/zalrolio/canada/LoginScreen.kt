/*
 * Shows a sign-in screen with two ways to get a token: scanning a QR pairing code, or entering a
 * login and password. A LaunchedEffect loop asks AuthApi for a pairing code, draws it with
 * makeQrBitmap and polls its status until it is approved or expires, then starts over; approval
 * hands the token to onLoginSuccess. The manual path keeps login, password, loading and error in
 * MutableState holders shared by loginScreenPerformLogin, the sign-in button and the password
 * field's key listener, so every trigger reads and updates the same values. At widths under 600dp
 * the two cards stack in a scrolling column; otherwise they sit side by side.
 */
package com.zalrolio.canada

import android.graphics.Bitmap
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Builds a square bitmap of size by size pixels from a QR matrix that ZXing encodes at that same
 * size, so each bitmap pixel maps to one matrix cell. Set cells become black and clear cells
 * white; RGB_565 is enough for two colours and has no alpha channel.
 */
private fun makeQrBitmap(text: String, size: Int = 420): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    return Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).apply {
        for (x in 0 until size) {
            for (y in 0 until size) {
                // The matrix is read as [x, y], column then row, matching setPixel's argument
                // order, so the code is not transposed.
                setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
    }
}

/**
 * Validates the shared form states and, if they pass, starts one AuthApi.login call on the given
 * scope. Failures come back through errorMessageState, and success comes back through
 * onLoginSuccess with the token.
 */
fun loginScreenPerformLogin(
    coroutineScope: CoroutineScope,
    loginState: MutableState<String>,
    errorMessageState: MutableState<String>,
    passwordState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    deviceUuid: String,
    deviceName: String,
    androidVersion: String,
    onLoginSuccess: (String) -> Unit
) {
    // Delegated reads go through the MutableState holders, so they see the latest values even when
    // called from a key listener created in an earlier composition.
    val login by loginState
    val password by passwordState
    var isLoading by isLoadingState
    var errorMessage by errorMessageState
    // Only the login is trimmed before checking and sending; the password is checked with isBlank
    // but sent exactly as typed.
    val normalizedLogin = login.trim()
    // Checks run in order, so if both fields are empty only the login prompt is shown. A call made
    // while a request is already running returns without touching the error, which keeps repeated
    // Enter presses and clicks from starting duplicate requests.
    when {
        normalizedLogin.isBlank() -> { errorMessage = "Введите логин"; return }
        password.isBlank() -> { errorMessage = "Введите пароль"; return }
        isLoading -> return
    }
    // Clears any old message and sets the loading flag before launching. Setting the flag here,
    // rather than inside the coroutine, means a second trigger in the same frame already sees
    // isLoading as true.
    errorMessage = ""
    isLoading = true
    coroutineScope.launch {
        val result = AuthApi.login(normalizedLogin, password, deviceUuid, deviceName, androidVersion)
        // The loading flag is cleared before the result is checked, so the fields and button are
        // enabled again whether the call succeeded or not.
        isLoading = false
        // Success needs both the success flag and a non-blank token; if either is missing, the
        // server message is shown, or a generic one if there is none.
        if (result.success && !result.token.isNullOrBlank()) {
            onLoginSuccess(result.token)
        } else {
            errorMessage = result.message ?: "Авторизация не выполнена"
        }
    }
}

@Composable
fun LoginScreen(onLoginSuccess: (String) -> Unit) {
    val context = LocalContext.current
    // Wrapped in remember so these device values are read once per composition. A null ANDROID_ID
    // falls back to a fixed placeholder so deviceUuid is never null.
    val deviceUuid = remember {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown-device"
    }
    val deviceName = remember { "${Build.MANUFACTURER} ${Build.MODEL}" }
    val androidVersion = remember { "Android ${Build.VERSION.RELEASE}" }

    // A null pairingCode makes the QR card show a spinner instead of a code, and pairingError is
    // shown only when it is non-null and non-blank.
    var pairingCode by remember { mutableStateOf<String?>(null) }
    var pairingMessage by remember { mutableStateOf("Создаём код активации…") }
    var pairingError by remember { mutableStateOf<String?>(null) }

    // Requests a pairing code, then polls its status until it is approved or expires.
    LaunchedEffect(deviceUuid) {
        // Each pass first resets the code, error and message, so the UI drops back to the spinner
        // while a new code is being requested.
        while (true) {
            pairingCode = null
            pairingError = null
            pairingMessage = "Создаём код активации…"
            val start = AuthApi.startPairing(deviceUuid, deviceName, androidVersion)
            val code = start.code
            // A failed request, or a success with no code, shows the error and retries after 5
            // seconds without ever leaving the outer loop.
            if (!start.success || code.isNullOrBlank()) {
                pairingError = start.error ?: "Не удалось получить код активации"
                pairingMessage = "Повторная попытка через 5 секунд"
                delay(5_000)
                continue
            }

            pairingCode = code
            pairingMessage = "Отсканируйте QR-код телефоном"
            // Lifetime is at least 60 seconds whatever the server sends. For example, expiresIn 30
            // becomes 60 and gives a 60 000 ms deadline, while expiresIn 300 gives 300 000 ms.
            val expiresAt = System.currentTimeMillis() + (start.expiresIn.coerceAtLeast(60) * 1_000L)
            // Polls every 2 seconds, sleeping before each check, so a 60-second code gets about 30
            // status requests.
            while (System.currentTimeMillis() < expiresAt) {
                delay(2_000)
                val status = AuthApi.pairingStatus(code, deviceUuid)
                // Only an "approved" status that carries a non-blank token ends the effect. The
                // return leaves both loops, so no more codes are requested.
                if (status.status == "approved" && !status.token.isNullOrBlank()) {
                    pairingMessage = "Телевизор активирован"
                    onLoginSuccess(status.token)
                    return@LaunchedEffect
                }
                // Any status other than "error" clears an earlier error, so a brief failure stops
                // showing once polling recovers.
                if (status.status == "error") {
                    pairingError = status.error
                } else {
                    pairingError = null
                }
            }
            pairingMessage = "Код истёк. Создаём новый…"
            delay(1_000)
        }
    }

    // Held as states so that the login function and the password field's key listener share them;
    // an empty errorMessage means no message.
    val loginState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val isLoadingState = remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf("") }
    var login by loginState
    var password by passwordState
    val isLoading by isLoadingState
    var errorMessage by errorMessageState
    // Drives the button's scale animation, fill colour and border width and colour; it is set only
    // by onFocusChanged.
    var buttonFocused by remember { mutableStateOf(false) }

    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val loginFocusRequester = remember { FocusRequester() }
    val buttonFocusRequester = remember { FocusRequester() }
    // Animates between 1.0 and 1.05 rather than jumping, so a focused button grows smoothly.
    val buttonScale by animateFloatAsState(targetValue = if (buttonFocused) 1.05f else 1f, label = "loginButtonScale")

    // Gets the same states and device values as performLogin, so a sign-in started from the
    // password field shares the loading guard and error display with the button.
    val enterKeyListener = LoginEnterKeyListener(
        isLoadingState, coroutineScope, loginState, errorMessageState, passwordState,
        deviceUuid, deviceName, androidVersion, onLoginSuccess
    )
    // Local wrapper that binds the current scope, states and device values, so the button's click
    // and key handlers can call it with no arguments.
    fun performLogin() = loginScreenPerformLogin(
        coroutineScope, loginState, errorMessageState, passwordState, isLoadingState,
        deviceUuid, deviceName, androidVersion, onLoginSuccess
    )

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Worked example: a 960dp-wide screen is not compact, so cardWidth is (960 − 44 − 46) / 2
        // = 435dp. A 400dp screen is compact, so each card is 400 − 32 = 368dp wide and they
        // stack.
        val compact = maxWidth < 600.dp
        val inset = if (compact) 16.dp else 22.dp
        val gap = if (compact) 16.dp else 46.dp
        val cardWidth = if (compact) maxWidth - (inset * 2) else (maxWidth - (inset * 2) - gap) / 2

        // Emits both cards without a parent layout; calling it inside the Column or Row below
        // places them in that layout's scope.
        val cards: @Composable () -> Unit = {
            Column(
                Modifier
                    .width(cardWidth)
                    .background(Color.Black, RoundedCornerShape(24.dp))
                    .border(1.dp, Color(0xFF1D2A4A), RoundedCornerShape(24.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("KAPPA-STREAM", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Text("Активация телевизора", color = Color.White, fontSize = 20.sp)
                Spacer(Modifier.height(24.dp))
                // The elvis branch runs only when the code is null or blank. The let block ends in
                // a Spacer call that returns Unit, not null, so the spinner never shows next to a
                // QR code.
                pairingCode?.takeIf { it.isNotBlank() }?.let { code ->
                    val pairUrl = "https://kappa-stream.example/?pair=$code"
                    // Keyed on the code, so the bitmap is rebuilt only when a new pairing code
                    // arrives and not on every recomposition.
                    val qr = remember(code) { makeQrBitmap(pairUrl) }
                    Box(Modifier.background(Color.White, RoundedCornerShape(16.dp)).padding(12.dp), contentAlignment = Alignment.TopStart) {
                        Image(
                            bitmap = qr.asImageBitmap(),
                            contentDescription = "KAPPA STREAM activation QR",
                            modifier = Modifier.size(200.dp),
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                } ?: CircularProgressIndicator(modifier = Modifier.size(48.dp), color = Color(0xFF68B7FF))
                Spacer(Modifier.height(10.dp))
                Text(pairingMessage, color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center)
                pairingError?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Color(0xFFFF6B6B), fontSize = 14.sp, textAlign = TextAlign.Center)
                }
            }

            Column(
                Modifier
                    .width(cardWidth)
                    .background(Color.Black, RoundedCornerShape(24.dp))
                    .border(1.dp, Color(0xFF1D2A4A), RoundedCornerShape(24.dp))
                    .padding(horizontal = 34.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Вход по логину", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(24.dp))
                OutlinedTextField(
                    value = login,
                    onValueChange = { login = it; errorMessage = "" },
                    modifier = Modifier.fillMaxWidth().focusRequester(loginFocusRequester),
                    enabled = !isLoading,
                    label = { Text("Логин") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = Color(0xFF4DA3FF),
                        focusedBorderColor = Color(0xFF4DA3FF),
                        unfocusedBorderColor = Color(0xFF4D5668),
                        focusedLabelColor = Color.White,
                        unfocusedLabelColor = Color.White,
                    ),
                )
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; errorMessage = "" },
                    // The field runs its Done action on an Enter press, which moves focus to the
                    // button; the press is kept from it so that the release reaches the listener.
                    modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { event ->
                        enterKeyListener(event) ||
                            (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.DirectionCenter))
                    },
                    enabled = !isLoading,
                    label = { Text("Пароль") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { buttonFocusRequester.requestFocus() }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = Color(0xFF4DA3FF),
                        focusedBorderColor = Color(0xFF4DA3FF),
                        unfocusedBorderColor = Color(0xFF4D5668),
                        focusedLabelColor = Color.White,
                        unfocusedLabelColor = Color.White,
                    ),
                )
                // An empty message means no message, so the spacer and text are left out of the
                // layout completely.
                errorMessage.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = Color(0xFFFF6B6B), fontSize = 15.sp, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(24.dp))
                // A custom focusable button is used so that focus gives visible feedback through
                // scale, fill and border, and so that both the centre D-pad key and Enter start
                // the login on KeyDown.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(62.dp)
                        .graphicsLayer { scaleX = buttonScale; scaleY = buttonScale }
                        .focusRequester(buttonFocusRequester)
                        .onFocusChanged { buttonFocused = it.isFocused }
                        .background(if (buttonFocused) Color(0xFF1565C0) else Color.Black, RoundedCornerShape(31.dp))
                        .border(if (buttonFocused) 4.dp else 2.dp, if (buttonFocused) Color(0xFF68B7FF) else Color(0xFF2D78C4), RoundedCornerShape(31.dp))
                        .clip(RoundedCornerShape(31.dp))
                        .onKeyEvent { event -> if (event.type == KeyEventType.KeyDown && (event.key == Key.DirectionCenter || event.key == Key.Enter)) { performLogin(); true } else false }
                        .focusable(enabled = !isLoading)
                        .clickable(enabled = !isLoading) { performLogin() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner replaces the label while a request runs; the button is disabled
                    // too, because focusable and clickable both depend on isLoading.
                    if (isLoading) CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color.White, strokeWidth = 3.dp)
                    else Text("ВОЙТИ", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(10.dp))
                Text("Или активируйте телевизор через QR-код", color = Color(0xFF8B93A7), fontSize = 14.sp, textAlign = TextAlign.Center)
            }
        }

        if (compact) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(inset),
                verticalArrangement = Arrangement.spacedBy(gap),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { cards() }
        } else {
            // On wide screens the cards sit side by side, centred vertically, with the gap between
            // them matching the value used in cardWidth.
            Row(
                Modifier.fillMaxSize().padding(inset),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.CenterVertically,
            ) { cards() }
        }
    }
}
