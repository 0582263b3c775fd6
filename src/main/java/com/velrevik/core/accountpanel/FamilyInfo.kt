/*
 * Serializable family record in which only id is required; the owner flag, owner, members and
 * invites default to false, null or empty.
 */
package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

@Serializable
data class FamilyInfo(
    val id: Long,
    val isOwner: Boolean = false,
    val owner: FamilyOwner? = null,
    val members: List<FamilyMember> = emptyList(),
    val invites: List<FamilyInvite> = emptyList()
)
