/*
 * Serializable one-field nonce wrapper; since nonce has no default, decoding fails when that key
 * is absent.
 */
package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class NonceDto(val nonce: String)
