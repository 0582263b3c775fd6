package com.velrevik.core.network

import kotlinx.serialization.Serializable

/** The shared item's own fields in a share listing. */
@Serializable
data class ShareItemBitsDto(
    val id: Long,
    val name: String,
    val type: String,
    val share_id: String? = null,
    val is_public: Boolean = false,
)
