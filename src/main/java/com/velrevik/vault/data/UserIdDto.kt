package com.velrevik.vault.data

import kotlinx.serialization.Serializable

/** Información básica del usuario */
@Serializable
data class UserIdDto(
    val id: Int,                // ID del usuario
    val email: String? = null   // Email del usuario (opcional porque puede no estar presente)
)
