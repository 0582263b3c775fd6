/*
 * Serializable data holder describing which multi-factor sign-in options are available.
 */
package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON decode as false, an empty list or null.
 */
@Serializable
data class MfaOptionsDto(
    val hasApp: Boolean = false,
    val recoveryEmails: List<String> = emptyList(),
    val hasBackupCodes: Boolean = false,
    val hasPhone: Boolean = false,
    val phoneHint: String? = null,
)
