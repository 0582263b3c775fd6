/*
 * Serializable mail label whose slash-separated name yields trimmed, non-empty path segments, a
 * leaf name and a nesting depth.
 */
package com.velrevik.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MailLabel(
    val id: Int,
    val name: String,
    val color: String? = null,
    val count: Int = 0,
) {
    val segments: List<String> get() = name.split('/').map { it.trim() }.filter { it.isNotEmpty() }
    val leafName: String get() = segments.lastOrNull() ?: name
    /**
     * For example, "Work / A" gives depth 1, and a name made only of slashes gives 0.
     */
    val depth: Int get() = (segments.size - 1).coerceAtLeast(0)
}
