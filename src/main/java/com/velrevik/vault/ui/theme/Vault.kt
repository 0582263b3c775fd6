package com.velrevik.vault.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Design-system accessor — `Vault.tokens` resolves the active tokens for the current scheme. */
object Vault {
    /**
     * Read-only composable: reading tokens never writes to the composition and is meant for use
     * during composition only.
     */
    val tokens: VaultTokens
        @Composable @ReadOnlyComposable
        get() = LocalVaultTokens.current
}
