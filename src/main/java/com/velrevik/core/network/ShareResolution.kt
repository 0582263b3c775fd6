package com.velrevik.core.network

import kotlinx.serialization.Serializable

/**
 * A resolved shared item. [isFolder] is true when [type] is "folder".
 */
@Serializable
data class ShareResolution(
    val itemId: Long,
    val name: String,
    val type: String,
    val role: String,
    val canEdit: Boolean,
    val isShared: Boolean,
    val rootId: Long,
    val rootName: String? = null,
    val ownerEmail: String? = null,
    val ownerName: String? = null,
) {
    /**
     * Exact, case-sensitive match, so any other type value counts as not a folder; having no
     * backing field, it is never serialized.
     */
    val isFolder get() = type == "folder"
}
