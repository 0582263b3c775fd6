package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

/** A country to choose a phone calling code from. */
@Serializable
data class PhoneCountry(val iso: String, val name: String, val dial: String, val flag: String)
