/*
 * Serializable invite with a required string id; email defaults to null when absent.
 */
package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

@Serializable
data class FamilyInvite(
    val id: String,
    val email: String? = null
)
