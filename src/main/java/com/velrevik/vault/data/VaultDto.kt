package com.velrevik.vault.data

import kotlinx.serialization.Serializable

/**
 * A vault of the account. [wrappedKey] is the vault key wrapped with the master key for the
 * personal vault, or to this user's public key for a team vault.
 */
@Serializable
data class VaultDto(
    val id: String,
    val kind: String,
    val name: String,
    val wrappedKey: String,
    val keyVersion: Int,
)
