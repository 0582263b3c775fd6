/*
 * Models a login reply: user and token, a second-factor request, or an error.
 */
package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode as null or false.
 */
@Serializable
data class LoginResponse(
    val user: UserDto? = null,
    val token: String? = null,
    val requires2FA: Boolean = false,
    val mfaOptions: MfaOptionsDto? = null,
    val error: String? = null,
)
