package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Body fields of an email.
 */
@Serializable
data class EmailContentDto(
    val id: String? = null,
    val html: String? = null,
    val text: String? = null,
    val content: String? = null,
)
