package com.velrevik.vault.data

import kotlinx.serialization.Serializable

/**
 * The decrypted body of an item, serialized to JSON before encryption. Each type uses its own
 * fields: login (username, password, url, notes), totp (issuer, account, secret, algorithm,
 * digits, period) and note (body); the rest stay at their defaults.
 */
@Serializable
data class ItemData(
    val type: String = "login",
    val name: String = "",
    val username: String = "",
    val password: String = "",
    val url: String = "",
    val notes: String = "",
    val issuer: String = "",
    val account: String = "",
    val secret: String = "",
    val algorithm: String = "SHA1",
    val digits: Int = 6,
    val period: Int = 30,
    val body: String = "",
    val pinned: Boolean = false,
)
