/*
 * Holds one email as a kotlinx.serialization data class, so JSON can decode into it; only id is
 * required.
 */
package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

/**
 * A missing category becomes "primary" and a missing folder becomes "inbox". A missing threadId,
 * messageId or threadCount stays null rather than zero.
 */
@Serializable
data class EmailDto(
    val id: String,
    val subject: String = "",
    val fromName: String = "",
    val fromEmail: String = "",
    val displayName: String = "",
    val to: String = "",
    val date: String = "",
    val snippet: String = "",
    val isRead: Boolean = false,
    val isStarred: Boolean = false,
    val isImportant: Boolean = false,
    val category: String = "primary",
    val folder: String = "inbox",
    val threadId: String? = null,
    val messageId: String? = null,
    val threadCount: Int? = null,
    val attachments: List<AttachmentDto> = emptyList(),
)
