package com.zalrolio.canada

/**
 * status is "pending", "approved" or "error"; token comes only with an approval.
 */
data class PairingStatusResult(
    val status: String,
    val token: String? = null,
    val error: String? = null
)
