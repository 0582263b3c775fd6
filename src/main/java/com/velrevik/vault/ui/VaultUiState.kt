/*
 * Holds one immutable snapshot of the vault screen's state: load phase, flags, loaded vaults and
 * items, active selections and search query, plus a derived list to display.
 */
package com.velrevik.vault.ui

import com.velrevik.vault.data.Item
import com.velrevik.vault.data.VaultDto

data class VaultUiState(
    val phase: Phase = Phase.Loading,
    val busy: Boolean = false,
    val error: String? = null,
    val wrongPassword: Boolean = false,
    val vaults: List<VaultDto> = emptyList(),
    val items: List<Item> = emptyList(),
    val selectedVault: String? = null,
    val filter: String? = null,
    val query: String = "",
    val selectedItem: Item? = null,
    val editing: Item? = null,
    val adding: Boolean = false,
    val fingerprint: String? = null,
) {
    /**
     * Recomputed on every read; a null vault or type filter and a blank query each match
     * everything, the query matches any of five fields ignoring case, and pinned items sort first
     * since descending puts true before false.
     */
    val visible: List<Item> get() = items
        .filter { selectedVault == null || it.vaultId == selectedVault }
        .filter { filter == null || it.type == filter }
        .filter { q ->
            if (query.isBlank()) true else listOf(
                q.data.name, q.data.username, q.data.issuer, q.data.account, q.data.url,
            ).any { it.contains(query, true) }
        }
        .sortedWith(compareByDescending<Item> { it.data.pinned }.thenBy { it.data.name.lowercase() })
}
