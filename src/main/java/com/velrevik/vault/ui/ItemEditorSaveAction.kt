/*
 * Wraps the editor's save call as a `() -> Unit` so it can be passed wherever a plain callback is
 * expected. The held states are read only when it is invoked.
 */
package com.velrevik.vault.ui

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.velrevik.vault.data.Item
import com.velrevik.vault.data.ItemData

class ItemEditorSaveAction(
    private val vm: VaultViewModel,
    private val existing: Item?,
    private val data: MutableState<ItemData>,
    private val kind: MutableState<String>,
    private val secretInput: MutableState<String>,
    private val activity: FragmentActivity,
    private val error: MutableState<String?>,
    private val vaultId: MutableState<String>,
) : () -> Unit {
    /**
     * Values are read from each state at call time. Any error message reaches `error` through the
     * lambda.
     */
    override fun invoke() { save(vm, existing, data.value, kind.value, secretInput.value, activity, { error.value = it }, vaultId.value) }
}
