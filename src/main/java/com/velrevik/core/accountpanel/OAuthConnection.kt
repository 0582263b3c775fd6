package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

/** A marketplace account linked to this one. */
@Serializable
data class OAuthConnection(
    val provider: String,
    val email: String? = null,
    val created_at: String? = null,
)
