/*
 * Serializable pairing of a vault id with its encrypted key, used as the list elements of
 * PasswordRequest.personalKeys.
 */
package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class PersonalKeyDto(
    val vaultId: String,
    val encKey: String
)
