package com.velrevik.vault.data

import kotlinx.serialization.Serializable

/**
 * Respuesta con los datos del usuario: puede venir como { user: {...} } o con
 * el id directamente en la raíz. Se permiten ambas representaciones.
 */
@Serializable
data class UserMeDto(
    val user: UserIdDto? = null,
    // Soporte al shape donde el id llega directamente en la raíz
    val id: Int? = null
)
