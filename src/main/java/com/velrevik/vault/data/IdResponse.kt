/*
 * Serializable response holding one required id string; decoding fails without it.
 */
package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class IdResponse(val id: String)
