/*
 * Holds one drive entry decoded by kotlinx.serialization, with snake_case properties matching the
 * JSON keys, and derives display flags and web URLs from those raw fields. Absent keys take the
 * defaults shown, so only id, name and type are required.
 */
package com.velrevik.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DriveItemDto(
    val id: Long,
    val name: String,
    val type: String,
    val size: Long = 0,
    val mime_type: String? = null,
    val parent_id: Long? = null,
    val share_id: String? = null,
    val is_public: Boolean = false,
    val is_starred: Boolean = false,
    val notes: String? = null,
    val child_count: Int? = null,
    val total_size: Long? = null,
    val updated_at: String? = null,
    val created_at: String? = null,
    val storage_key: String? = null,
    val thumbnail_key: String? = null,
    val preview_key: String? = null,
    val preview_status: String? = null,
    val preview_variants: List<DriveVariant>? = null,
    val duration_seconds: Double? = null,
    val color: String? = null,
    val icon: String? = null,
    val icon_key: String? = null,
    val pin_position: Double? = null,
    val access_role: String? = null,
    val shared_by_email: String? = null,
    val shared_by_name: String? = null,
) {
    val isFolder: Boolean get() = type == "folder"
    /**
     * Only the "doc" and "slides" types count as documents, and any other type string is neither a
     * folder nor a document.
     */
    val isDocument: Boolean get() = type == "doc" || type == "slides"
    /**
     * A blank name such as "  " falls through to the email, which may itself be null.
     */
    val sharedBy: String? get() = shared_by_name?.takeIf { it.isNotBlank() } ?: shared_by_email
    val hasNotes: Boolean get() = !notes.isNullOrBlank()
    val isPinned: Boolean get() = pin_position != null
    /**
     * A null mime_type yields false here and in the two checks below, because null == true is
     * false.
     */
    val isImage: Boolean get() = mime_type?.startsWith("image/") == true
    val isVideo: Boolean get() = mime_type?.startsWith("video/") == true
    val isAudio: Boolean get() = mime_type?.startsWith("audio/") == true

    /** File URL for a media key; defaults to the storage key. */
    fun fileUrl(key: String? = storage_key): String? =
        key?.let { "${DriveEndpoints.WEB}/f/$it" }

    /**
     * Null when there is no thumbnail key; otherwise it is built through fileUrl, so key "t1"
     * gives WEB followed by "/f/t1".
     */
    val thumbnailUrl: String? get() = thumbnail_key?.let { fileUrl(it) }
}
