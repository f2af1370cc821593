package com.zalrolio.canada

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BlockedAccountScreen() {
    // Black fill over the whole screen hides any content drawn underneath while the account is
    // blocked.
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
    // Shown while access is still unknown; it has no buttons, so the caller must replace it once
    // the check finishes.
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
    // Declared without initial values; Kotlin accepts them only because every branch of the when
    // below assigns both exactly once.
    val title: String
    val message: String

    // Any accessType other than the two exact strings below, including an empty string, falls to
    // the generic "not active" text, so a new server value needs its own branch here to get
    // specific wording.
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
        // The card takes 72% of the screen width and its padding is fixed in dp, so long Russian
        // lines wrap inside it instead of widening it.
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

            // This address duplicates the one inside the BlockedAccountScreen text; change both
            // together so the two screens point to the same place.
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
