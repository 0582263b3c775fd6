/*
 * Decoded phone-verification reply; any JSON key left out falls back to false or null.
 */
package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignupPhoneVerifyResponse(
    val ok: Boolean = false,
    val proof: String? = null,
    val phone: String? = null,
    val error: String? = null,
)
