package com.velrevik.core.network.dto

import kotlinx.serialization.Serializable

/** A calling code of the dial-code picker. */
@Serializable
data class PhoneCountryDto(val iso: String, val name: String, val dial: String, val flag: String)
