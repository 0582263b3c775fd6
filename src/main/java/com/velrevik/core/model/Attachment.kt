package com.velrevik.core.model

import kotlinx.serialization.Serializable

/** Metadata for an email attachment. */
@Serializable
data class Attachment(
    val filename: String,
    val contentType: String? = null,
    val size: Long? = null,
)
