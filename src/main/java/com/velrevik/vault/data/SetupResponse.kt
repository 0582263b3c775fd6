package com.velrevik.vault.data

import kotlinx.serialization.Serializable

/** Estructura de respuesta al completar el setup del usuario */
@Serializable
data class SetupResponse(
    val personalVaultId: String
)
