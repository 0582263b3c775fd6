/*
 * Serializable request body pairing a code with its verifier; neither field has a default, so both
 * are required.
 */
package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class OAuthExchangeRequest(
    val code: String,
    val verifier: String,
)
