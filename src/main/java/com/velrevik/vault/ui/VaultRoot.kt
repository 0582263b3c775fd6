/*
 * Chooses the whole screen from the sign-in gate and, once ready, from the vault's phase, all
 * inside a theme picked from themeMode. VaultRoot turns the mode into a dark flag, provides
 * ThemeControl to everything below, and draws overlay after the gate screen in the same Box.
 * ReadyVault keys a view model by e-mail, asks it to refresh its phase on start, and moves an open
 * vault to locked when VaultSession reports a lock. It also offers quick unlock each time the
 * vault opens if QuickUnlock allows. Biometric unlock uses a keystore cipher released by the
 * prompt to read the stored bytes for the view model.
 */
package com.velrevik.vault.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velrevik.vault.Gate
import com.velrevik.vault.R
import com.velrevik.vault.crypto.VaultSession
import com.velrevik.vault.data.VaultKeystore
import com.velrevik.vault.data.VaultRepository
import com.velrevik.vault.security.IntegrityGate
import com.velrevik.vault.ui.theme.LocalThemeControl
import com.velrevik.vault.ui.theme.ThemeControl
import com.velrevik.vault.ui.theme.ThemeMode
import com.velrevik.vault.ui.theme.VaultTheme

/** The app's whole screen: the sign-in gate, then the vault of the signed-in account, with [overlay] on top. */
@Composable
fun VaultRoot(
    gate: Gate,
    email: String,
    repo: VaultRepository,
    integrity: IntegrityGate,
    activity: FragmentActivity,
    themeMode: ThemeMode,
    onThemeToggle: () -> Unit,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
    onAddAccount: () -> Unit,
    onManageAccounts: () -> Unit,
    onSwitchAccount: (String) -> Unit,
    overlay: @Composable () -> Unit,
) {
    // System follows the device's dark setting on each composition, while Light and Dark fix it.
    val dark = when (themeMode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    VaultTheme(dark) {
        // Gives every screen below the current mode and the toggle callback through
        // LocalThemeControl.
        CompositionLocalProvider(LocalThemeControl provides ThemeControl(themeMode, onThemeToggle)) {
            Box(Modifier.fillMaxSize()) {
                when (gate) {
                    Gate.Loading -> LoadingScreen()
                    Gate.NeedServices -> MessageScreen(
                        stringResource(R.string.need_services_title), stringResource(R.string.need_services_body),
                        stringResource(R.string.get_services), onInstall, stringResource(R.string.retry), onRetry,
                    )
                    Gate.NeedAccount -> MessageScreen(
                        stringResource(R.string.need_account_title), stringResource(R.string.need_account_body),
                        stringResource(R.string.add_account), onAddAccount, stringResource(R.string.retry), onRetry,
                    )
                    // An empty e-mail is passed to the picker as null.
                    Gate.PickAccount -> AccountPickerScreen(email.ifEmpty { null }, onSwitchAccount, onAddAccount)
                    Gate.Ready -> ReadyVault(email, repo, integrity, activity, onManageAccounts)
                }
                // Drawn after the gate screen in the Box, so it sits above whichever screen is
                // showing.
                overlay()
            }
        }
    }
}

/** The vault of [email]: set up, unlock (password or biometric) and the items, by phase. */
@Composable
private fun ReadyVault(
    email: String,
    repo: VaultRepository,
    integrity: IntegrityGate,
    activity: FragmentActivity,
    onManageAccounts: () -> Unit,
) {
    // One view model per account, so another account never sees this one's items.
    val vm: VaultViewModel = viewModel(key = "vault:$email", factory = VaultViewModel.Factory(repo))
    val state by vm.state.collectAsState()
    // Remembered per activity, so a new activity builds a new QuickUnlock and keystore wrapper.
    val quick = remember(activity) { QuickUnlock(activity, VaultKeystore(activity), integrity) }
    var offer by remember { mutableStateOf(false) }
    // Runs once per view model, so a different e-mail, which gets its own view model, refreshes
    // its own phase.
    LaunchedEffect(vm) { vm.refreshPhase() }
    // The session locks itself (idle limit, account switch); the screen follows.
    val unlocked = VaultSession.isUnlocked
    // Keyed on the value read above, so it runs when that value changes. A lock moves an open
    // vault to locked, and a lock in any other phase is left alone.
    LaunchedEffect(unlocked) { if (!unlocked && state.phase == Phase.Open) vm.lock() }
    // Sets offer whenever the phase turns Open and canOffer allows it; only the offer's dismiss
    // callback clears it.
    LaunchedEffect(state.phase) { if (state.phase == Phase.Open && quick.canOffer()) offer = true }

    when (state.phase) {
        Phase.Loading -> LoadingScreen()
        Phase.Setup -> SetupScreen(state, email, onManageAccounts) { vm.setup(it) }
        // The biometric option needs both an enrolled keystore entry and a usable strong
        // biometric.
        Phase.Locked -> UnlockScreen(
            state, email, onManageAccounts,
            biometricAvailable = quick.keystore.enrolled && Biometric.available(activity),
            onUnlock = { vm.unlock(it) },
            onBiometric = {
                quick.keystore.decryptCipher()?.let { cipher ->
                    Biometric.prompt(activity, cipher, activity.getString(R.string.unlock_title), onFail = {}) {
                        // The cipher from a successful prompt reads the stored bytes. If
                        // decryptCipher gives null, no prompt is shown, and a failed or cancelled
                        // prompt does nothing because onFail is empty.
                        vm.unlockWithBytes(quick.keystore.read(it))
                    }
                }
            },
        )
        Phase.Open -> ItemsScreen(state, vm, email, quick, activity, onManageAccounts)
    }
    // Drawn after the phase screen, so the offer can appear over it.
    if (offer) QuickUnlockOffer(quick) { offer = false }
}
