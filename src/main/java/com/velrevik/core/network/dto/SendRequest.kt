package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

/** An outgoing message; [html] is optional beside the plain [text]. */
@Serializable
data class SendRequest(
    val to: String,
    val subject: String,
    val text: String,
    val html: String? = null,
)
