/*
 * Serializable wrapper pairing an ItemDto list with one top-level keyVersion.
 */
package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class ItemsResponse(
    val keyVersion: Int,
    val items: List<ItemDto>,
)
