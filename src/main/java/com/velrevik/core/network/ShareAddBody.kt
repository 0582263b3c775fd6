package com.velrevik.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ShareAddBody(val email: String, val role: String)
