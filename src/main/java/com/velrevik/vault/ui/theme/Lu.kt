/*
 * Names the app's icon drawables as constants grouped by use, so UI code picks icons by name
 * instead of raw resource ids. forType maps an item type string to one of the item glyphs.
 */
package com.velrevik.vault.ui.theme

import com.velrevik.vault.R

object Lu {
    // Vault
    val Vault = R.drawable.lu_vault
    /**
     * Login, Totp and Note also serve as the item-type glyphs that forType returns.
     */
    val Login = R.drawable.lu_key_round
    val Totp = R.drawable.lu_shield_check
    val Note = R.drawable.lu_notebook_pen

    // Locks / access
    val Lock = R.drawable.lu_lock
    val LockOpen = R.drawable.lu_lock_open

    // Actions
    val Copy = R.drawable.lu_copy
    val Check = R.drawable.lu_check
    val Eye = R.drawable.lu_eye
    val EyeOff = R.drawable.lu_eye_off
    val Pin = R.drawable.lu_pin
    val PinOff = R.drawable.lu_pin_off
    val Pencil = R.drawable.lu_pencil
    val Trash = R.drawable.lu_trash_2
    val Plus = R.drawable.lu_plus
    val Search = R.drawable.lu_search
    val Refresh = R.drawable.lu_refresh_cw
    val ExternalLink = R.drawable.lu_external_link
    val QrCode = R.drawable.lu_qr_code

    // Appearance
    val SunMoon = R.drawable.lu_sun_moon
    val Sun = R.drawable.lu_sun
    val Moon = R.drawable.lu_moon
    val Monitor = R.drawable.lu_monitor

    // Navigation
    val Users = R.drawable.lu_users
    val ChevronsUpDown = R.drawable.lu_chevrons_up_down
    val X = R.drawable.lu_x
    val ArrowLeft = R.drawable.lu_arrow_left
    val More = R.drawable.lu_ellipsis_vertical
    val Menu = R.drawable.lu_menu
    val User = R.drawable.lu_user_round
    val UserPlus = R.drawable.lu_user_plus

    // Generator / security
    val Wand = R.drawable.lu_wand_sparkles
    val Fingerprint = R.drawable.lu_fingerprint_pattern
    val LogOut = R.drawable.lu_log_out
    val Timer = R.drawable.lu_timer
    val Warning = R.drawable.lu_triangle_alert
    val Camera = R.drawable.lu_camera

    /**
     * Only the exact, case-sensitive strings "login" and "totp" get their own glyph. Any other
     * value, such as "note" or "Login", falls back to the Note icon.
     */
    fun forType(type: String): Int =
        when (type) {
            "login" -> Login
            "totp" -> Totp
            else -> Note
        }
}
