package com.velrevik.core.network

import kotlinx.serialization.Serializable

/** One person's access to a shared item. */
@Serializable
data class SharePermissionDto(
    val id: Long,
    val email: String,
    val role: String,
    val name: String? = null,
)
