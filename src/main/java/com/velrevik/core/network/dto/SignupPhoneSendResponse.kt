package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignupPhoneSendResponse(val phone: String? = null, val error: String? = null)
