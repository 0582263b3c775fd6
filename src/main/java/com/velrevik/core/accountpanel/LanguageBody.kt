package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

// The `locale` field is required in the serialized form but may be null.
@Serializable
internal data class LanguageBody(val locale: String?)
