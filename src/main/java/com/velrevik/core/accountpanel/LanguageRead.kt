package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

// The account's resolved display language and its preferred list, which may be absent.
@Serializable
internal data class LanguageRead(val language: String, val languages: List<String> = emptyList())
