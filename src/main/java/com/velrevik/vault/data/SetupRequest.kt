package com.velrevik.vault.data

import kotlinx.serialization.Serializable

/** First-time setup: KDF parameters, the account keypair and the personal vault key. */
@Serializable
data class SetupRequest(
    val kdfSalt: String,
    val kdfIterations: Int,
    val publicKey: String,
    val encPrivateKey: String,
    val mkCheck: String,
    val personalVaultWrappedKey: String,
)
