package com.velrevik.core.network

import com.velrevik.core.model.Email
import com.velrevik.core.network.dto.EmailDto

/**
 * Attachments are reduced to their count, and threadId is carried over as emailThreadId.
 */
private fun EmailDto.toModel() = Email(
    id = id,
    subject = subject,
    fromName = fromName,
    fromEmail = fromEmail,
    displayName = displayName,
    to = to,
    date = date,
    snippet = snippet,
    isRead = isRead,
    isStarred = isStarred,
    isImportant = isImportant,
    category = category,
    folder = folder,
    emailThreadId = threadId,
    messageId = messageId,
    threadCount = threadCount,
    attachmentCount = attachments.size
)
