package com.zalrolio.canada

/**
 * Holds a login outcome; token and message are optional and default to null.
 */
data class LoginResult(
    val success: Boolean,
    val token: String? = null,
    val message: String? = null
)
