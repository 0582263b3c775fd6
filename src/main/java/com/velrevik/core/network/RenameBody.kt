package com.velrevik.core.network

import kotlinx.serialization.Serializable

@Serializable
data class RenameBody(val id: Long, val name: String)
