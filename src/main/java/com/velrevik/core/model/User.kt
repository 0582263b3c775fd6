package com.velrevik.core.model

/** A signed-in user; the names and picture are optional. */
data class User(
    val id: Int,
    val email: String,
    val firstName: String?,
    val lastName: String?,
    val avatarUrl: String?,
)
