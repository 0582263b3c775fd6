/*
 * Serializable payload of a salt, an iteration count, an encrypted private key, a check value and
 * a list of per-vault keys.
 */
package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRequest(
    val salt: String,
    val iterations: Int,
    val encPrivateKey: String,
    val mkCheck: String,
    val personalKeys: List<PersonalKeyDto>
)
