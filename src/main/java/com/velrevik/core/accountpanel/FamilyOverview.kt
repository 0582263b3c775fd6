/*
 * Serializable family summary, where absent fields decode as no family, not eligible, and an empty
 * invite list.
 */
package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

@Serializable
data class FamilyOverview(
    val family: FamilyInfo? = null,
    val eligible: Boolean = false,
    val myInvites: List<MyFamilyInvite> = emptyList(),
)
