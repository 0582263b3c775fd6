/*
 * Pairs a user with a token string as one signed-in session.
 */
package com.velrevik.core.model

data class Session(val user: User, val token: String)
