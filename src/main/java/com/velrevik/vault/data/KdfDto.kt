/*
 * Serializable pair of a salt string and an integer iteration count.
 */
package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class KdfDto(
    val salt: String,
    val iterations: Int,
)
