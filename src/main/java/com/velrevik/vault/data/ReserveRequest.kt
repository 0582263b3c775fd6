package com.velrevik.vault.data

import kotlinx.serialization.Serializable

@Serializable
data class ReserveRequest(val type: String)
