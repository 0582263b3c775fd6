/*
 * Serializable body holding a new folder's name and its parent id, which may be null.
 */
package com.velrevik.core.network

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateFolderBody(val name: String, val parentId: Long?)
