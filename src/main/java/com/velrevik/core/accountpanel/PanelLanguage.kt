package com.velrevik.core.accountpanel

/**
 * The endonym suits language pickers because speakers can find their own language; english serves
 * as a fallback label.
 */
data class PanelLanguage(
    val tag: String,      // language tag
    val endonym: String,  // name in its own language
    val english: String,  // name in English
)
