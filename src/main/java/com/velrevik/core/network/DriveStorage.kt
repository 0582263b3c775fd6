package com.velrevik.core.network

/** The account's storage use. [quota] == -1 means unlimited. */
data class DriveStorage(val used: Long, val quota: Long) {
    /**
     * Only exactly -1 means unlimited; other values are taken as a byte-style limit against used.
     */
    val unlimited: Boolean get() = quota == -1L
}
