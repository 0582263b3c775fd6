package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoogleIdTokenRequest(val idToken: String, val nonce: String)
