/*
 * Serializable wrapper that holds one ciphertext string as its only field.
 */
package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class PutItemRequest(
    val ciphertext: String
)
