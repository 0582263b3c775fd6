/*
 * Holds an account's storage usage, quota and security settings, deriving the first recovery
 * email, an unlimited flag and a clamped usage percentage.
 */
package com.velrevik.core.accountpanel

import kotlin.collections.firstOrNull
import kotlin.ranges.coerceIn

data class PanelStorage(
    val used: Long,
    val quota: Long,
    val plan: String?,
    val passwordChangedAt: String? = null,
    val twoFactorEnabled: Boolean = false,
    val devicePromptEnabled: Boolean = false,
    val recoveryEmails: List<String> = emptyList(),
    val phone: String? = null,
    val recoveryPhone: String? = null,
    val recoveryPhoneVerified: Boolean = false,
) {
    val recoveryEmail: String? get() = recoveryEmails.firstOrNull()
    val unlimited get() = quota == -1L
    /**
     * Used 750 of quota 1000 gives 75; an unlimited or non-positive quota gives 0, and usage over
     * quota is capped at 100.
     */
    val percent: Int get() = if (unlimited || quota <= 0) 0 else
        (used * 100.0 / quota).toInt().coerceIn(0, 100)
}
