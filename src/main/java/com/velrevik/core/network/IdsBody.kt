package com.velrevik.core.network

import kotlinx.serialization.Serializable

@Serializable
data class IdsBody(val ids: List<Long>)
