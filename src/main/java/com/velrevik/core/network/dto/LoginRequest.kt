package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    val code: String? = null,
    val mfaMethod: String? = null,
)
