/*
 * Serializable error body; error and code each default to null when absent.
 */
package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDto(
    val error: String? = null,
    val code: String? = null,
)
