/*
 * Serializable record of one family member, where a missing name decodes as null and a missing
 * role as "member".
 */
package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

@Serializable
data class FamilyMember(
    val user_id: Long,
    val email: String,
    val name: String? = null,
    val role: String = "member",
)
