package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

/** A blocked-sender entry. */
@Serializable
data class BlockedSender(
    val id: Long,
    val sender_email: String,
    val created_at: String? = null,
)
