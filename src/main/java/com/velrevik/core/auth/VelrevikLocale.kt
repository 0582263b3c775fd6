package com.velrevik.core.auth

/**
 * A language the app can be displayed in.
 *
 * @property tag      BCP-47 tag.
 * @property endonym  The language named in itself.
 * @property english  The same name in English.
 * @property rtl      Whether to lay content out right-to-left.
 */
data class VelrevikLocale(
    val tag: String,
    val endonym: String,
    val english: String,
    val rtl: Boolean = false,
)
