package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignupPhoneVerifyRequest(val phone: String, val country: String, val code: String)
