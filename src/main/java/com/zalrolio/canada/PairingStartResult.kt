package com.zalrolio.canada

/**
 * code and error default to null, so a failure can be built from success = false alone.
 */
data class PairingStartResult(
    val success: Boolean,
    val code: String? = null,
    val expiresIn: Int = 0,
    val error: String? = null
)
