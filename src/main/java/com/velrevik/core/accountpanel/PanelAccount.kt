package com.velrevik.core.accountpanel

import com.velrevik.core.model.User

/** An account on the device, as the panel shows it. */
data class PanelAccount(val user: User) {
    /** First and last name, or the e-mail when the account has neither. */
    val displayName: String
        get() = listOfNotNull(user.firstName, user.lastName).joinToString(" ").ifBlank { user.email }
}
