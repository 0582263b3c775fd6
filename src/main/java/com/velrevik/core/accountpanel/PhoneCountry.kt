package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

/** Страна для выбора телефонного кода. */
@Serializable
data class PhoneCountry(val iso: String, val name: String, val dial: String, val flag: String)
