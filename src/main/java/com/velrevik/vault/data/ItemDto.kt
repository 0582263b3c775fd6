/*
 * Serializable item record whose fields are all strings except the integer keyVersion.
 */
package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class ItemDto(
    val id: String,
    val type: String,
    val ciphertext: String,
    val keyVersion: Int,
    val createdAt: String,
    val updatedAt: String,
)
