package com.velrevik.core.accountpanel

/**
 * In-process cache for the last panel fetch.
 */
object PanelCache {
    @Volatile var last: PanelData? = null
    @Volatile var lastStorageEmail: String? = null

    /**
     * Both fields are written without a lock, so a reader may briefly see the new data with the
     * previous email.
     */
    fun remember(data: PanelData, selectedEmail: String?) {
        last = data
        // PanelData only holds a nullable storage value, not which mailbox
        // it belongs to, so remember the mailbox alongside it.
        lastStorageEmail = if (data.storage != null) selectedEmail else null
    }
}
