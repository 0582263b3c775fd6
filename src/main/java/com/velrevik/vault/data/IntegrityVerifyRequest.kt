/*
 * Holds a token string and a nonce string, and kotlinx serialization can encode and decode it.
 */
package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class IntegrityVerifyRequest(
    val token: String,
    val nonce: String,
)
