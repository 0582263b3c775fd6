/*
 * Draws the vault item list inside a modal navigation drawer, with a header, an error line, an
 * empty-state placeholder, and detail and editor panels that slide in over the list. Everything it
 * shows comes from VaultUiState. Every interaction calls vm.set with a copy of that state, so
 * opening, closing and selecting happen by changing fields such as selectedItem, adding, editing
 * and fingerprint rather than through local navigation. The only local UI state is the drawer
 * state, the list scroll position and the last item shown, which lets the detail panel keep its
 * content while it animates out. A fingerprint dialog is drawn outside the drawer whenever
 * state.fingerprint is non-null.
 */
package com.velrevik.vault.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity

import com.velrevik.vault.R
import com.velrevik.vault.data.Item
import com.velrevik.vault.ui.components.IconTile
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.Vault

import kotlinx.coroutines.launch

/** Items list with search/filter, list-detail navigation, the editor flyout. */
@Composable
fun ItemsScreen(
    state: VaultUiState,
    vm: VaultViewModel,
    email: String,
    quick: QuickUnlock,
    activity: FragmentActivity,
    onSwitchAccount: () -> Unit,
) {
    val t = Vault.tokens
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // The list state is created here so the LaunchedEffect below can reset its scroll position.
    val listState = rememberLazyListState()

    // Keep the open item available while the flyout animates out.
    var shownItem by remember { mutableStateOf<Item?>(null) }
    // This assignment runs during composition and never sets shownItem back to null, so it keeps
    // the last selected item until a different one is chosen.
    if (state.selectedItem != null) shownItem = state.selectedItem
    // Adding and editing both count as an open editor, which controls the editor panel and turns
    // off the detail back handler.
    val editorOpen = state.adding || state.editing != null

    // A changed filter/search/vault resets to the top of the list.
    LaunchedEffect(state.filter, state.selectedVault, state.query) {
        // Compose restarts this effect whenever any of the three keys changes, and it also runs
        // once on first composition.
        listState.scrollToItem(0)
    }

    // Hardware back: drawer (top layer) → item detail.
    BackHandler(enabled = drawerState.isOpen) {
        // Closing the drawer animates and is a suspend call, so it runs in the remembered scope.
        scope.launch { drawerState.close() }
    }
    // While an editor is showing, back does not clear the selection underneath it.
    BackHandler(enabled = state.selectedItem != null && !editorOpen) {
        vm.set { s -> s.copy(selectedItem = null) }
    }

    // The drawer receives its close callback as a lambda, so drawer items can dismiss the drawer
    // without holding drawerState.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            VaultDrawer(
                state,
                vm,
                email,
                { scope.launch { drawerState.close() } },
                onSwitchAccount,
            )
        },
    ) {
        Box(Modifier.fillMaxSize()) {
            Scaffold(containerColor = t.background, contentColor = t.foreground) { padding ->
                Column(Modifier.padding(padding).fillMaxSize(), horizontalAlignment = Alignment.Start) {
                    ItemsHeader(
                        state,
                        vm,
                        email,
                        quick,
                        { scope.launch { drawerState.open() } },
                        onSwitchAccount,
                    )
                    // Any error message sits between the header and the list, styled in the
                    // destructive color.
                    state.error?.let {
                        Text(
                            it,
                            color = t.destructive,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                    // The placeholder is drawn above the LazyColumn, which is still composed but
                    // has no rows.
                    if (state.visible.isEmpty()) {
                        EmptyState()
                    }
                    LazyColumn(
                        state = listState,
                        contentPadding = PaddingValues(8.dp, 6.dp, 8.dp, 32.dp),
                    ) {
                        // Keying rows by id ties row state to item identity when the filter or
                        // search changes the list. LazyColumn rejects duplicate keys, so ids must
                        // be unique within the visible list.
                        items(state.visible, key = { it.id }) { item ->
                            ItemRow(item, onClick = { vm.set { it.copy(selectedItem = item) } })
                        }
                    }
                }
            }

            // Detail flyout — slides in from the right.
            AnimatedVisibility(
                visible = state.selectedItem != null,
                enter = slideInHorizontally { it / 3 } + fadeIn(),
                exit = slideOutHorizontally { it / 3 } + fadeOut(),
            ) {
                // This uses shownItem rather than selectedItem so the panel still has content
                // during its exit. It slides a third of its width, for example starting 300px to
                // the right on a 900px-wide screen.
                shownItem?.let { item ->
                    ItemDetail(item, vm, onBack = { vm.set { s -> s.copy(selectedItem = null) } })
                }
            }

            // Editor flyout — slides in from the right.
            AnimatedVisibility(
                visible = editorOpen,
                enter = slideInHorizontally { it / 3 } + fadeIn(),
                exit = slideOutHorizontally { it / 3 } + fadeOut(),
            ) {
                // The editor comes last in the Box, so it is drawn above the detail panel when
                // both are visible.
                ItemEditor(state, vm, activity)
            }
        }
    }

    // The key fingerprint asked for from the account menu.
    state.fingerprint?.let { fingerprint ->
        AlertDialog(
            onDismissRequest = { vm.set { it.copy(fingerprint = null) } },
            title = { Text(stringResource(R.string.key_fingerprint)) },
            text = { Text(fingerprint, fontFamily = FontFamily.Monospace) },
            confirmButton = { TextButton(onClick = { vm.set { it.copy(fingerprint = null) } }) { Text(stringResource(R.string.hide)) } },
            containerColor = t.card,
        )
    }
}

@Composable
private fun EmptyState() {
    // The muted foreground color comes from the same theme tokens as the main screen.
    val t = Vault.tokens
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 24dp icon sits centered inside a 56dp tile.
        IconTile(Lu.Vault, size = 56.dp, iconSize = 24.dp)
        Spacer(Modifier.height(16.dp))
        // The text is centered so it lines up with the icon tile above it.
        Text(
            stringResource(R.string.empty),
            color = t.mutedForeground,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
