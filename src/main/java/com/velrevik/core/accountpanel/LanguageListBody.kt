package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

// The preferred languages, most-preferred first.
@Serializable
internal data class LanguageListBody(val languages: List<String>)
