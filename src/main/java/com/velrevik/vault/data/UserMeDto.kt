package com.velrevik.vault.data

import kotlinx.serialization.Serializable

/**
 * The user's data in a response: it may come as { user: {...} } or with the
 * id directly at the root. Both forms are accepted.
 */
@Serializable
data class UserMeDto(
    val user: UserIdDto? = null,
    // Supports the shape where the id comes directly at the root
    val id: Int? = null
)
