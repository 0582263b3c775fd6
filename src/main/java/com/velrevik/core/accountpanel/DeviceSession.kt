/*
 * Holds one device's session record for kotlinx serialization; only id must be present when
 * decoding.
 */
package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to null, except sessions, which becomes 1, and current, which becomes
 * false.
 */
@Serializable
data class DeviceSession(
    val id: Long,
    val deviceName: String? = null,
    val sessions: Int = 1,
    val user_agent: String? = null,
    val ip: String? = null,
    val created_at: String? = null,
    val last_seen_at: String? = null,
    /** true for the current device. */
    val current: Boolean = false,
)
