/*
 * Serializable verdict; missing fields decode to an empty device list, "UNEVALUATED" strings and
 * zero checkedAt.
 */
package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class IntegrityVerdictDto(
    val device: List<String> = emptyList(),
    val app: String = "UNEVALUATED",
    val licensing: String = "UNEVALUATED",
    val checkedAt: Long = 0L,
)
