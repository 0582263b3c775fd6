/*
 * Serializable item bits plus permissions, which default to an empty list.
 */
package com.velrevik.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ShareInfoDto(
    val item: ShareItemBitsDto,
    val permissions: List<SharePermissionDto> = emptyList(),
)
