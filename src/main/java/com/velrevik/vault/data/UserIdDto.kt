package com.velrevik.vault.data

import kotlinx.serialization.Serializable

/** Basic user information */
@Serializable
data class UserIdDto(
    val id: Int,                // User ID
    val email: String? = null   // User email (optional because it may be absent)
)
