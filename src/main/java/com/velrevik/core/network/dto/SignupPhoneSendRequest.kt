package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignupPhoneSendRequest(val phone: String, val country: String)
