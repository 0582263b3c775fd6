package com.velrevik.core.network

import kotlinx.serialization.Serializable

/**
 * Whether the signed-in user may modify a folder, and whose shared root it
 * came under.
 *
 * - [role]      -> e.g. "owner" or "view"
 * - [canEdit]   -> whether changes are allowed here
 * - [isShared]  -> true when this item came from another user's drive
 * - [rootId] / [rootName] / [ownerName] / [ownerEmail] -> the shared root
 */
@Serializable
data class DriveAccess(
    val role: String = "owner",
    val canEdit: Boolean = true,
    val isShared: Boolean = false,
    val rootId: Long? = null,
    val rootName: String? = null,
    val ownerEmail: String? = null,
    val ownerName: String? = null,
) {
    /** The owner's name if not blank, otherwise the owner's e-mail. */
    val sharedBy: String? get() {
        // A blank or whitespace-only name falls through to the e-mail, so "  " never shows as the
        // sharer.
        val n = ownerName?.takeIf { it.isNotBlank() }
        return n ?: ownerEmail
    }

    /**
     * Every field has a default, so a missing field in a response decodes as owned with full
     * access. UNKNOWN overrides the role, edit and shared fields only, leaving the root and owner
     * fields null.
     */
    companion object {
        /** An owned (own drive) item -> full access. */
        val OWN = DriveAccess()
        /** Shared, read-only fallback. */
        val UNKNOWN = DriveAccess(role = "view", canEdit = false, isShared = true)
    }
}
