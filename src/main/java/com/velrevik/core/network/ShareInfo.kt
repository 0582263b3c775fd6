/*
 * Serializable share record: id, item, optional root, children defaulting to empty.
 */
package com.velrevik.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ShareInfo(
	val shareId: String,
	val item: DriveItemDto,
	val root: DriveItemDto? = null,
	val children: List<DriveItemDto> = emptyList(),
)
