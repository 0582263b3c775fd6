package com.velrevik.core.accountpanel

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * The panel's body: the selected account's card (with a toggle that shows / hides
 * the rest), then, unless collapsed, the other signed-in accounts (each tap switches
 * to it), "Add account" and "Manage devices".
 */
@Suppress("LongParameterList")
internal class AccountPanelContent(
    private val onSwitch: (accountEmail: String) -> Unit,
    private val selectedEmail: String,
    private val context: Context,
    private val data: MutableState<PanelData>,
    private val collapsed: MutableState<Boolean>,
    private val onAdd: () -> Unit,
    private val onManageDevice: () -> Unit,
) {
    /**
     * Reads the mutable states directly, so changes to data or collapsed recompose the panel.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The selected account's card carries its plan, the manage-account action
            // and the expand/collapse toggle.
            data.value.selected?.let { selectedAccount ->
                SelectedAccountCard(
                    selectedAccount,
                    data.value.storage?.plan,
                    collapsed.value,
                    { collapsed.value = !collapsed.value },
                    // Hand off to the hub app; fall back to the web profile page if it can't be started.
                    {
                        // The explicit package limits the action to the hub app; the extra tells
                        // it which account to open, always the selected email, not the card's
                        // account.
                        val launch =
                            Intent("com.velrevik.hub.action.MANAGE_ACCOUNT")
                                .setPackage("com.velrevik.hub")
                                .putExtra("email", selectedEmail)
                        val ok = runCatching { context.startActivity(launch) }.isSuccess
                        // A failed launch is caught rather than thrown, so a missing or
                        // non-exported hub app falls through to the browser instead of crashing
                        // the panel.
                        if (!ok) openUrl(context, "https://account.vendor.example/profile")
                    },
                )
            }
            // Collapsed shows only the selected card; the toggle flips this state, and with no
            // selected account nothing can expand it again.
            if (!collapsed.value) {
                PanelDivider()
                // The other signed-in accounts — tap one to switch to it.
                data.value.others.forEach { other ->
                    AccountRow(
                        other,
                        { onSwitch(other.user.email) },
                    )
                }
                // With no other accounts this divider is skipped, so "Add account" follows the
                // first divider directly instead of sitting under two.
                if (data.value.others.isNotEmpty()) {
                    PanelDivider()
                }
                PanelActionRow(
                    icon = PanelIcons.Add,
                    label = stringResource(R.string.panel_add_account),
                    onClick = onAdd,
                )
                // Separates the two action rows.
                PanelDivider()
                PanelActionRow(
                    icon = PanelIcons.ManageAccounts,
                    label = stringResource(R.string.panel_manage_devices),
                    onClick = onManageDevice,
                )
            }
        }
    }
}
