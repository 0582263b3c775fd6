package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

/** An invitation this account received to join someone's family. */
@Serializable
data class MyFamilyInvite(
    val id: String,
    val owner: FamilyOwner? = null,
)
