/*
 * Draws the header above the vault item list: a title bar with menu, lock and account buttons, a
 * search field beside an add button, a row of type-filter pills, and, when the user has several
 * vaults, a row of vault pills with item counts. Every control changes state by passing a copy
 * function to vm.set or by calling a view-model method such as lock or loadAll, while the header
 * reads VaultUiState only to mark the selection and count items. AccountMenu keeps its own open
 * flag and a screenshot setting that it mirrors to the "vault" shared preferences before asking
 * the hosting activity to reapply its secure flag.
 */
package com.velrevik.vault.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.designsystem.components.VelrevikAvatar
import com.velrevik.vault.CAPTURE_ALLOWED_BY_DEFAULT
import com.velrevik.vault.KEY_ALLOW_CAPTURE
import com.velrevik.vault.MainActivity
import com.velrevik.vault.R
import com.velrevik.vault.crypto.VaultSession
import com.velrevik.vault.ui.components.IconTile
import com.velrevik.vault.ui.components.Pill
import com.velrevik.vault.ui.components.vaultFieldColors
import com.velrevik.vault.ui.theme.LocalThemeControl
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.LuIcon
import com.velrevik.vault.ui.theme.ThemeMode
import com.velrevik.vault.ui.theme.Vault
import kotlinx.coroutines.launch

/**
 * Stateless apart from what it reads from state; menu opening and account switching are left to
 * the caller through onMenu and onSwitchAccount, and email and quick are forwarded unchanged to
 * AccountMenu.
 */
@Composable
fun ItemsHeader(
    state: VaultUiState,
    vm: VaultViewModel,
    email: String,
    quick: QuickUnlock,
    onMenu: () -> Unit,
    onSwitchAccount: () -> Unit,
) {
    val t = Vault.tokens
    // The "header" test tag, like "account" below, gives UI tests a stable handle on this column.
    Column(Modifier.fillMaxWidth().background(t.background).testTag("header")) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 6.dp, top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onMenu) { LuIcon(Lu.Menu, stringResource(R.string.menu), tint = t.foreground) }
            IconTile(Lu.Vault, size = 30.dp, iconSize = 16.dp)
            Spacer(Modifier.width(10.dp))
            Text("Vault", style = MaterialTheme.typography.titleLarge, color = t.foreground)
            Spacer(Modifier.weight(1f))
            // Locking calls vm.lock() directly, with no confirmation step in between.
            IconButton(onClick = { vm.lock() }) { LuIcon(Lu.Lock, stringResource(R.string.lock), tint = t.mutedForeground) }
            AccountMenu(vm, email, quick, onSwitchAccount)
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each keystroke replaces query in the UI state; this composable stores the text but
            // filters nothing itself.
            SearchField(state.query, { q -> vm.set { it.copy(query = q) } }, Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            // Opening the create flow is only a state flag here; whatever reads adding decides
            // what is shown.
            Button(
                onClick = { vm.set { it.copy(adding = true) } },
                modifier = Modifier.height(46.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = t.primary, contentColor = t.primaryForeground),
                contentPadding = PaddingValues(horizontal = 14.dp),
            ) {
                LuIcon(Lu.Plus, contentDescription = null, modifier = Modifier.size(18.dp))
            }
        }

        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null key stands for no type filter, so "All items" counts as selected exactly when
            // state.filter is null; the other keys are compared as plain strings against
            // state.filter.
            for ((key, pill) in listOf(
                null to (Lu.Vault to R.string.all_items),
                "login" to (Lu.Login to R.string.logins),
                "totp" to (Lu.Totp to R.string.authenticator),
                "note" to (Lu.Note to R.string.notes),
            )) {
                val (icon, label) = pill
                Pill(
                    stringResource(label),
                    selected = state.filter == key,
                    onClick = { vm.set { it.copy(filter = key) } },
                    icon = icon,
                )
            }
        }

        // With zero or one vault the vault row is dropped, and a 10dp spacer keeps the gap before
        // the divider about the same as the row's vertical padding.
        if (state.vaults.size > 1) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The "All vaults" count is the size of state.items as a whole, so it ignores both
                // the type filter and the search query.
                Pill(stringResource(R.string.all_vaults), state.selectedVault == null, { vm.set { it.copy(selectedVault = null) } }, count = state.items.size, compact = true)
                // sortedByDescending on a Boolean puts true first, and the sort is stable, so
                // [team A, personal, team B] becomes [personal, team A, team B] while shared
                // vaults keep their order.
                for (v in state.vaults.sortedByDescending { it.kind == "personal" }) {
                    val personal = v.kind == "personal"
                    // The personal vault shows a fixed label and no icon, and shared vaults show
                    // their own name with the users icon; each count walks all of state.items
                    // again, once per vault, on every recomposition.
                    Pill(
                        if (personal) stringResource(R.string.personal) else v.name,
                        state.selectedVault == v.id,
                        { vm.set { it.copy(selectedVault = v.id) } },
                        icon = if (personal) null else Lu.Users,
                        count = state.items.count { it.vaultId == v.id },
                        compact = true,
                    )
                }
            }
        } else Spacer(Modifier.height(10.dp))
        HorizontalDivider(color = t.border)
    }
}

/**
 * Builds on BasicTextField with the outlined decoration so the field can be 46dp tall with its own
 * padding, which the stock outlined text field does not allow.
 */
@Composable
fun SearchField(value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    val t = Vault.tokens
    // This one interaction source goes to the field, the decoration box and the container, so
    // their focus and hover styling stay in step; remember keeps it across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val colors = vaultFieldColors()
    BasicTextField(
        value = value, onValueChange = onChange,
        modifier = modifier.height(46.dp),
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = t.foreground),
        singleLine = true,
        interactionSource = interaction,
        cursorBrush = SolidColor(t.primary),
        decorationBox = { inner ->
            OutlinedTextFieldDefaults.DecorationBox(
                value = value, innerTextField = inner, enabled = true, singleLine = true,
                visualTransformation = VisualTransformation.None,
                interactionSource = interaction,
                colors = colors,
                contentPadding = PaddingValues(start = 4.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
                placeholder = { Text(stringResource(R.string.search), color = t.mutedForeground, style = MaterialTheme.typography.bodyLarge) },
                leadingIcon = { LuIcon(Lu.Search, contentDescription = null, modifier = Modifier.size(18.dp), tint = t.mutedForeground) },
                container = {
                    OutlinedTextFieldDefaults.ContainerBox(
                        enabled = true, isError = false, interactionSource = interaction, colors = colors,
                        shape = RoundedCornerShape(10.dp),
                    )
                },
            )
        },
    )
}

@Composable
private fun AccountMenu(vm: VaultViewModel, email: String, quick: QuickUnlock, onSwitchAccount: () -> Unit) {
    val t = Vault.tokens
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val theme = LocalThemeControl.current
    var open by remember { mutableStateOf(false) }
    // Read from preferences only once, when the menu is first composed; since remember has no key,
    // a change made elsewhere is not seen until this composable leaves and re-enters composition.
    var captureAllowed by remember {
        mutableStateOf(context.getSharedPreferences("vault", Context.MODE_PRIVATE).getBoolean(KEY_ALLOW_CAPTURE, CAPTURE_ALLOWED_BY_DEFAULT))
    }
    // Keyed by email, so the lookup runs again only when the account changes; it runs during
    // composition, and any exception or missing account or user leaves avatar null.
    val avatar = remember(email) {
        runCatching {
            val manager = VelrevikAccountManager(context)
            val acc = manager.accountByEmail(email) ?: return@runCatching null
            manager.userFor(acc)?.avatarUrl
        }.getOrNull()
    }
    // Tapping the avatar only opens the dropdown; every action lives in the menu items below.
    IconButton(onClick = { open = true }, modifier = Modifier.testTag("account")) {
        VelrevikAvatar(email, avatar, false, size = 30.dp)
    }
    DropdownMenu(
        expanded = open,
        onDismissRequest = { open = false },
        shape = RoundedCornerShape(12.dp),
        containerColor = t.card,
    ) {
        // Disabled, so the email appears as a label and its onClick has no effect.
        DropdownMenuItem(
            text = { Text(email, color = t.cardForeground, style = MaterialTheme.typography.labelMedium) },
            onClick = { open = false },
            leadingIcon = { LuIcon(Lu.Users, contentDescription = null, tint = t.mutedForeground, modifier = Modifier.size(18.dp)) },
            enabled = false,
        )
        HorizontalDivider(color = t.border)
        DropdownMenuItem(
            text = { Text(stringResource(R.string.switch_account), color = t.cardForeground) },
            onClick = { open = false; onSwitchAccount() },
            leadingIcon = { LuIcon(Lu.Users, contentDescription = null, tint = t.cardForeground, modifier = Modifier.size(18.dp)) },
        )
        // Both the label and the action depend on quick.keystore.enrolled: enrolled means disable
        // at once, otherwise setup runs as a coroutine in this composable's scope, so it is
        // cancelled if AccountMenu leaves composition.
        DropdownMenuItem(
            text = {
                Text(
                    if (quick.keystore.enrolled) stringResource(R.string.biometric_disable)
                    else stringResource(R.string.quick_unlock_enable),
                    color = t.cardForeground,
                )
            },
            onClick = {
                open = false
                if (quick.keystore.enrolled) quick.disable()
                else scope.launch { quickUnlockSetup(quick, vm, context) }
            },
            leadingIcon = { LuIcon(Lu.Fingerprint, contentDescription = null, tint = t.cardForeground, modifier = Modifier.size(18.dp)) },
        )
        // Cycling the theme leaves the menu open, so the label and icon change in place to the new
        // mode.
        DropdownMenuItem(
            text = {
                Text(
                    when (theme.mode) {
                        ThemeMode.System -> stringResource(R.string.theme_system)
                        ThemeMode.Light -> stringResource(R.string.theme_light)
                        ThemeMode.Dark -> stringResource(R.string.theme_dark)
                    },
                    color = t.cardForeground,
                )
            },
            onClick = { theme.cycle() },
            leadingIcon = {
                val icon = when (theme.mode) {
                    ThemeMode.System -> Lu.Monitor
                    ThemeMode.Light -> Lu.Sun
                    ThemeMode.Dark -> Lu.Moon
                }
                LuIcon(icon, contentDescription = null, tint = t.cardForeground, modifier = Modifier.size(18.dp))
            },
        )
        // The negated value is written to preferences with apply() before the local flag flips and
        // applySecureFlag runs; the safe cast skips the flag call when the context is not a
        // MainActivity, and the menu stays open so the on/off label is visible.
        DropdownMenuItem(
            text = {
                Text(
                    "${stringResource(R.string.allow_screenshots)}: " +
                        stringResource(if (captureAllowed) R.string.on else R.string.off),
                    color = t.cardForeground,
                )
            },
            onClick = {
                context.getSharedPreferences("vault", Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_ALLOW_CAPTURE, !captureAllowed).apply()
                captureAllowed = !captureAllowed
                (context as? MainActivity)?.applySecureFlag()
            },
            leadingIcon = { LuIcon(Lu.Totp, contentDescription = null, tint = t.cardForeground, modifier = Modifier.size(18.dp)) },
        )
        // Closes the menu first, then asks the view model to reload everything.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.refresh), color = t.cardForeground) },
            onClick = { open = false; vm.loadAll() },
            leadingIcon = { LuIcon(Lu.Refresh, contentDescription = null, tint = t.cardForeground, modifier = Modifier.size(18.dp)) },
        )
        // The fingerprint goes into UI state grouped for reading: chunked(4).take(8) keeps at most
        // the first 32 characters, so "abcdef0123456789" becomes "abcd ef01 2345 6789", and a
        // shorter fingerprint simply gives fewer groups.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.key_fingerprint), color = t.cardForeground) },
            onClick = {
                open = false
                vm.set { it.copy(fingerprint = VaultSession.current().fingerprint.chunked(4).take(8).joinToString(" ")) }
            },
            leadingIcon = { LuIcon(Lu.Check, contentDescription = null, tint = t.cardForeground, modifier = Modifier.size(18.dp)) },
        )
    }
}
