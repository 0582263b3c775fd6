package com.velrevik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailContent(
    val id: String,
    val html: String?,
    val text: String?,
)
