/*
 * Serializable body holding item ids and a nullable target parent id.
 */
package com.velrevik.core.network

import kotlinx.serialization.Serializable

@Serializable
data class MoveBody(val itemIds: List<Long>, val targetParentId: Long?)
