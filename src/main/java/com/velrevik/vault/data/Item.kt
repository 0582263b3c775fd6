/*
 * Plain item record, where broken defaults to false so callers may omit it.
 */
package com.velrevik.vault.data

data class Item(
    val id: String,
    val vaultId: String,
    val type: String,
    val data: ItemData,
    val updatedAt: String,
    val broken: Boolean = false,
)
