package com.velrevik.vault.data

import kotlinx.serialization.Serializable

/** Which part of an item was revealed or copied. */
@Serializable
data class ReadRequest(val what: String)
