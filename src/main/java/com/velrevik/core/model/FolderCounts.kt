package com.velrevik.core.model

/**
 * Per-folder counts. `totals[key]` all messages in that folder; `unread[key]`
 * unread ones. A missing key counts as zero unread.
 */
data class FolderCounts(
    val totals: Map<String, Int>,
    val unread: Map<String, Int>,
) {
    fun unreadFor(folder: MailFolder): Int = unread[folder.key] ?: 0

    companion object {
        val EMPTY = FolderCounts(emptyMap(), emptyMap())
    }
}
