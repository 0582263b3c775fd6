package com.velrevik.core.accountpanel

import kotlinx.serialization.Serializable

// Owner of a family-shared account; the name is optional.
@Serializable
data class FamilyOwner(val email: String, val name: String? = null)
