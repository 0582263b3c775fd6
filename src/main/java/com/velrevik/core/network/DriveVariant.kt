package com.velrevik.core.network

import kotlinx.serialization.Serializable

/** A rendered preview of a drive file. */
@Serializable
data class DriveVariant(
    val key: String,
    val width: Int? = null,
    val height: Int? = null,
)
