/*
 * Signup requirement flags; missing keys decode as phoneRequired true and whatsappReady false.
 */
package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignupRequirementsDto(
    val phoneRequired: Boolean = true,
    val whatsappReady: Boolean = false,
)
