/*
 * Holds one email's header fields, read and starred flags and folder as a serializable value, and
 * picks a sender name to show.
 */
package com.velrevik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Email(
    val id: String,
    val subject: String,
    val fromName: String,
    val fromEmail: String,
    val displayName: String,
    val to: String,
    val date: String,
    val snippet: String,
    val isRead: Boolean,
    val isStarred: Boolean,
    val isImportant: Boolean,
    val category: String,
    val folder: String,
    val threadId: String?,
    val messageId: String? = null,
    val threadCount: Int?,
    val attachmentCount: Int,
    val accountEmail: String? = null,
) {
    /**
     * A blank displayName falls back to fromName, then to fromEmail; a name of only whitespace
     * counts as blank.
     */
    val senderLabel: String
        get() = displayName.ifBlank { fromName.ifBlank { fromEmail } }
}
