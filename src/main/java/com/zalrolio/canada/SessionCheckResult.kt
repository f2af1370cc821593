package com.zalrolio.canada

/**
 * unauthorized marks a 401 (the token is rejected), forbidden a 403 (access refused) and success a
 * 2xx; MainActivity reads them as revoked, blocked and valid.
 */
data class SessionCheckResult(
    val success: Boolean,
    val entitled: Boolean = false,
    val accessType: String = "expired",
    val expiresAt: String? = null,
    val unauthorized: Boolean = false,
    val forbidden: Boolean = false,
    val error: String? = null
) {
    /**
     * A 500 leaves all three false, with only error set, so there is a fourth state to handle.
     */
    val revoked: Boolean get() = unauthorized
    val blocked: Boolean get() = forbidden
    val valid: Boolean get() = success
}
