/*
 * Serializable account record whose fields all have defaults, so any absent key decodes as false
 * or null.
 */
package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class MeDto(
    val setUp: Boolean = false,
    val kdf: KdfDto? = null,
    val publicKey: String? = null,
    val encPrivateKey: String? = null,
    val mkCheck: String? = null,
    val fingerprint: String? = null,
)
