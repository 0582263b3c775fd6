package com.velrevik.vault.ui.theme

/**
 * The user's colour-scheme choice. [System] defers to the platform; [Light] and [Dark] pin a scheme
 * regardless.
 */
enum class ThemeMode {
    /**
     * Declaration order is the cycle order, since next() steps by ordinal; reordering changes the
     * toggle sequence.
     */
    System, Light, Dark;

    /** Steps through the three modes in order, wrapping from [Dark] back to [System]. */
    fun next(): ThemeMode = entries[(ordinal + 1) % entries.size]

    /**
     * A null, empty or unknown string falls back to System rather than failing.
     */
    companion object {
        /** Parses a string back to a mode, case-insensitively, defaulting to [System]. */
        fun parse(s: String?): ThemeMode =
            entries.firstOrNull { it.name.equals(s, ignoreCase = true) } ?: System
    }
}
