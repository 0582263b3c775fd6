/*
 * Renders a screen that lists the accounts held by VelrevikAccountManager inside a card and offers
 * a button for adding another. The manager and the account list are each built in a `remember`
 * block with no keys, so they are created once while the screen stays in composition and are not
 * rebuilt on recomposition. Each row looks up the account's user to get a display name and avatar,
 * and is highlighted when its name matches `current`. Tapping a row passes the account name to
 * `onPick`, and the button calls `onAdd`; the screen itself stores no selection.
 */
package com.velrevik.vault.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.designsystem.components.VelrevikAvatar
import com.velrevik.vault.R
import com.velrevik.vault.ui.components.SecondaryButton
import com.velrevik.vault.ui.components.VaultCard
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.LuIcon
import com.velrevik.vault.ui.theme.Vault

/** Lets the user pick one of the accounts on the device, or add another one. */
@Composable
fun AccountPickerScreen(current: String?, onPick: (String) -> Unit, onAdd: () -> Unit) {
    val t = Vault.tokens
    val ctx = LocalContext.current
    val mgr = remember { VelrevikAccountManager(ctx) }
    // Captured once, so accounts added while this screen stays composed do not appear until it
    // re-enters composition.
    val accounts = remember { mgr.accounts() }
    GateFrame(
        icon = Lu.Users,
        title = stringResource(R.string.choose_account_title),
        intro = stringResource(R.string.choose_account_body),
    ) {
        VaultCard(padding = PaddingValues(6.dp)) {
            accounts.forEach { account ->
                val selected = account.name.equals(current, ignoreCase = true)
                // This lookup is not remembered and runs again on every recomposition of the row;
                // a null result leaves the avatar without a picture.
                val user = mgr.userFor(account)
                // Falls back to the account name when the user has no first or last name.
                val display = listOfNotNull(user?.firstName, user?.lastName).joinToString(" ").ifBlank { account.name }
                // Keyed on `onPick` and `account`, so `clickable` gets the same lambda across
                // recompositions until either one changes.
                val rowClick = remember(onPick, account) { { onPick(account.name) } }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) t.sidebarAccent else t.card)
                        .clickable(onClick = rowClick)
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar letter comes from the account name, not the display name, so rows
                    // showing the same user name can still differ.
                    VelrevikAvatar(letterSource = account.name, pictureUrl = user?.avatarUrl, active = selected, size = 36.dp)
                    // `weight(1f)` gives the text column all remaining width, which pushes the
                    // check mark to the row's end edge.
                    Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(
                            display,
                            color = if (selected) t.sidebarAccentForeground else t.foreground,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            account.name,
                            color = t.mutedForeground,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (selected) {
                        LuIcon(Lu.Check, null, tint = t.primary, size = 18.dp)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // `onAdd` is passed through unchanged; adding the account is left to the caller.
        SecondaryButton(
            text = stringResource(R.string.add_account),
            onClick = onAdd,
            icon = { LuIcon(Lu.UserPlus, null, tint = t.primary, size = 18.dp) },
        )
    }
}
