/*
 * Builds the app's navigation drawer as a scrollable sheet with four category filters, a personal
 * vault group, a shared vault group, and rows for theme, lock and account. Rows that change the
 * view go through pick, which sends a state transform to vm.set and then closes the drawer. Each
 * row's highlight comes from comparing its value with the current VaultUiState, so the drawer
 * always matches the state it is given. Section draws the group headers and DrawerRow draws every
 * row with the same layout.
 */
package com.velrevik.vault.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrevik.vault.R
import com.velrevik.vault.ui.components.IconTile
import com.velrevik.vault.ui.theme.LocalThemeControl
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.LuIcon
import com.velrevik.vault.ui.theme.Vault
import com.velrevik.vault.ui.theme.themeIcon
import com.velrevik.vault.ui.theme.themeLabel

/**
 * state is only read here, for highlights and counts; every change goes through vm or the two
 * callbacks.
 */
@Composable
fun VaultDrawer(
    state: VaultUiState,
    vm: VaultViewModel,
    email: String,
    onClose: () -> Unit,
    onSwitchAccount: () -> Unit,
) {
    val c = Vault.tokens
    val theme = LocalThemeControl.current
    // pick takes a function from old state to new state, hands it to vm.set, then calls onClose,
    // so choosing a row both updates the view and dismisses the drawer.
    val pick: ((VaultUiState) -> VaultUiState) -> Unit = { f -> vm.set(f); onClose() }

    ModalDrawerSheet(
        drawerContainerColor = c.sidebar,
        drawerContentColor = c.foreground,
        drawerShape = RoundedCornerShape(
            topEnd = 20.dp, bottomEnd = 20.dp,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 16.dp),
        ) {
            // Wordmark
            Row(
                modifier = Modifier.padding(start = 8.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconTile(Lu.Vault, size = 30.dp, iconSize = 16.dp)
                Spacer(Modifier.width(10.dp))
                Text("Vault", style = MaterialTheme.typography.titleLarge, color = c.foreground)
            }

            // Categories
            listOf(
                null to (Lu.Vault to R.string.all_items),
                "login" to (Lu.Login to R.string.logins),
                "totp" to (Lu.Totp to R.string.authenticator),
                "note" to (Lu.Note to R.string.notes),
            ).forEach { (filter, meta) ->
                val (icon, labelRes) = meta
                // The All items entry uses a null filter, so it is highlighted exactly when
                // state.filter is null; with state.filter equal to "totp", only the Authenticator
                // row is highlighted.
                val selected = state.filter == filter
                DrawerRow(
                    title = stringResource(labelRes),
                    icon = icon,
                    selected = selected,
                    onClick = { pick { s -> s.copy(filter = filter) } },
                )
            }

            Section(stringResource(R.string.personal))
            // The All vaults row counts every item in state.items, not one vault's items, and is
            // selected when no vault is chosen.
            DrawerRow(
                title = stringResource(R.string.all_vaults),
                selected = state.selectedVault == null,
                count = state.items.size,
                onClick = { pick { s -> s.copy(selectedVault = null) } },
            )
            // Each vault whose kind is "personal" gets a row with the generic Personal label
            // instead of its own name, so two personal vaults would show identical titles and
            // differ only by count.
            state.vaults.filter { it.kind == "personal" }.forEach { v ->
                DrawerRow(
                    title = stringResource(R.string.personal),
                    selected = state.selectedVault == v.id,
                    count = state.items.count { it.vaultId == v.id },
                    onClick = { pick { s -> s.copy(selectedVault = v.id) } },
                )
            }

            Section(stringResource(R.string.teams))
            // Any kind other than "personal" is treated as shared and listed under Teams by its
            // name.
            val shared = state.vaults.filter { it.kind != "personal" }
            // With no shared vaults, a muted dash stands under the Teams header in place of rows.
            if (shared.isEmpty()) {
                Text(
                    "—",
                    modifier = Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = c.mutedForeground,
                )
            }
            shared.forEach { v ->
                DrawerRow(
                    title = v.name,
                    icon = Lu.Users,
                    selected = state.selectedVault == v.id,
                    count = state.items.count { it.vaultId == v.id },
                    onClick = { pick { s -> s.copy(selectedVault = v.id) } },
                )
            }

            Spacer(Modifier.height(16.dp))
            HorizontalDivider(color = c.border)
            Spacer(Modifier.height(8.dp))

            // The theme row is never highlighted, and its click calls theme.cycle() without
            // onClose, so the drawer stays open and the label shows the new mode on recomposition.
            DrawerRow(
                title = "${stringResource(R.string.theme)} · ${themeLabel(theme.mode)}",
                icon = themeIcon(theme.mode),
                selected = false,
                onClick = { theme.cycle() },
            )
            // onClose runs before vm.lock(), so the drawer is dismissed before the vault is
            // locked.
            DrawerRow(
                title = stringResource(R.string.lock),
                icon = Lu.Lock,
                selected = false,
                onClick = { onClose(); vm.lock() },
            )
            // The account row shows the email in muted text; it closes the drawer and then calls
            // onSwitchAccount.
            DrawerRow(
                title = email,
                icon = Lu.User,
                selected = false,
                muted = true,
                onClick = { onClose(); onSwitchAccount() },
            )
        }
    }
}

/**
 * Uppercases the title and adds 20dp above it to separate one group from the previous rows.
 */
@Composable
private fun Section(title: String) {
    Text(
        title.uppercase(),
        modifier = Modifier.padding(start = 12.dp, top = 20.dp, bottom = 6.dp),
        style = MaterialTheme.typography.labelSmall,
        color = Vault.tokens.mutedForeground,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.2.sp,
    )
}

/**
 * icon and count are optional; when either is null, that element is simply left out of the row.
 */
@Composable
private fun DrawerRow(
    title: String,
    icon: Int? = null,
    selected: Boolean,
    count: Int? = null,
    muted: Boolean = false,
    onClick: () -> Unit,
) {
    val c = Vault.tokens
    // clip comes before background and clickable, so both the fill and the touch feedback follow
    // the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) c.sidebarAccent else c.sidebar)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) LuIcon(
            icon,
            null,
            tint = if (selected) c.primary else c.mutedForeground,
            size = 18.dp,
        )
        // weight(1f) gives the title all width left after the icon and count, and maxLines 1 keeps
        // long vault names or emails from pushing the count off the row.
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = when {
                // selected is checked first, so a row that is both selected and muted uses the
                // accent foreground color.
                selected -> c.sidebarAccentForeground
                muted -> c.mutedForeground
                else -> c.foreground
            },
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
        )
        if (count != null) {
            Text(
                "$count",
                style = MaterialTheme.typography.labelMedium,
                color = c.mutedForeground,
            )
        }
    }
}
