/*
 * Holds metadata for one attachment, read and written with kotlinx.serialization.
 */
package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input take these defaults: filename becomes "attachment", contentType
 * and size become null.
 */
@Serializable
data class AttachmentDto(
    val filename: String = "attachment",
    val contentType: String? = null,
    val size: Long? = null,
)
