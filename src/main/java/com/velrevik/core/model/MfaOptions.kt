/*
 * Holds which second-factor methods an account has, with an optional phone hint.
 */
package com.velrevik.core.model

data class MfaOptions(
    val hasApp: Boolean,
    val recoveryEmails: List<String>,
    val hasBackupCodes: Boolean,
    val hasPhone: Boolean,
    val phoneHint: String?,
)
