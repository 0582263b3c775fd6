package com.velrevik.vault.data

import kotlinx.serialization.Serializable

/** Response returned when the user's setup completes */
@Serializable
data class SetupResponse(
    val personalVaultId: String
)
