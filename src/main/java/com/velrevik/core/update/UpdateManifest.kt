package com.velrevik.core.update

import kotlinx.serialization.Serializable

/**
 * Update manifest: maps each app key to its latest release.
 */
@Serializable
data class UpdateManifest(
    val apps: Map<String, AppRelease> = emptyMap(),
)
