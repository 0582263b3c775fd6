/*
 * Holds the vault screen's state in one StateFlow and changes it in response to setup, unlock,
 * load, edit, delete and lock calls, each run as a coroutine in the ViewModel scope that calls the
 * repository. Phase moves from Setup or Locked to Open after a successful setup or unlock, which
 * then triggers loadAll. Lock returns to Locked and drops the items. Failures are caught and
 * become the error message, or the wrongPassword flag, instead of being thrown.
 */
package com.velrevik.vault.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.velrevik.vault.crypto.VaultSession
import com.velrevik.vault.data.Item
import com.velrevik.vault.data.ItemData
import com.velrevik.vault.data.VaultRepository
import com.velrevik.vault.data.WrongPasswordException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VaultViewModel(private val repo: VaultRepository) : ViewModel() {

    private val _state = MutableStateFlow(VaultUiState())
    val state: StateFlow<VaultUiState> = _state

    /**
     * Every transform made through set also clears any shown error.
     */
    fun set(transform: (VaultUiState) -> VaultUiState) = _state.update { transform(it).copy(error = null) }
    fun reset() = _state.update { VaultUiState() }

    fun refreshPhase() = viewModelScope.launch {
        runCatching { repo.isSetUp() }
            .onSuccess { exists ->
                val phase = when {
                    !exists -> Phase.Setup
                    // Open is chosen only when a vault exists and the session is already unlocked.
                    VaultSession.isUnlocked -> Phase.Open
                    else -> Phase.Locked
                }
                _state.update { s -> s.copy(phase = phase) }
            }
            .onFailure { e -> _state.update { it.copy(phase = Phase.Locked, error = e.message) } }
        // Reads the state after the update above, so a failed check, which leaves the phase
        // Locked, loads nothing.
        if (_state.value.phase == Phase.Open) loadAll()
    }

    fun setup(password: String) = run { repo.setup(password) }
    fun unlock(password: String) = run { repo.unlock(password) }
    fun unlockWithBytes(masterKey: ByteArray) = run { repo.unlockWith(masterKey) }

    // Runs an unlock/setup step; on success the vault is opened and reloaded.
    private fun run(block: suspend () -> Unit) = viewModelScope.launch {
        // Clears wrongPassword before each attempt, so a stale flag never outlives a retry.
        _state.update { it.copy(busy = true, error = null, wrongPassword = false) }
        runCatching { block() }
            .onSuccess {
                _state.update { s -> s.copy(busy = false, phase = Phase.Open) }
                loadAll()
            }
            .onFailure { e ->
                val wrong = e is WrongPasswordException
                // A wrong password sets only the flag and leaves error null, while any other
                // failure shows its message.
                _state.update { s -> s.copy(busy = false, error = if (wrong) null else e.message, wrongPassword = wrong) }
            }
    }

    fun loadAll() = viewModelScope.launch {
        runCatching {
            val vaults = repo.vaults()
            // A vault whose items fail to load adds an empty list. Only a failure of vaults()
            // itself reaches onFailure.
            val items = vaults.flatMap { v -> runCatching { repo.items(v) }.getOrDefault(emptyList()) }
            vaults to items
        }
            .onSuccess { (vaults, items) ->
                _state.update { s ->
                    val sel = s.selectedItem?.let { cur -> items.find { it.id == cur.id } }
                    s.copy(vaults = vaults, items = items, selectedItem = sel)
                }
            }
            .onFailure { e -> _state.update { it.copy(error = e.message) } }
    }

    fun lock() {
        VaultSession.lock()
        // The vault list is kept, and only items and editing state are cleared.
        _state.update { it.copy(phase = Phase.Locked, items = emptyList(), selectedItem = null, editing = null, adding = false) }
    }

    fun save(vaultId: String, existing: Item?, data: ItemData) = viewModelScope.launch {
        // Does nothing when the vault id is not among the loaded vaults, so busy is never set
        // and no error is shown.
        val dto = _state.value.vaults.find { it.id == vaultId } ?: return@launch
        _state.update { it.copy(busy = true) }
        runCatching {
            if (existing == null) repo.create(dto, data) else repo.update(dto, existing, data)
        }.onSuccess { item ->
            _state.update { s ->
                s.copy(
                    busy = false,
                    items = s.items.filterNot { it.id == item.id } + item,
                    selectedItem = item,
                    editing = null,
                    adding = false,
                )
            }
        }.onFailure { e -> _state.update { it.copy(busy = false, error = e.message) } }
    }

    fun delete(item: Item) = viewModelScope.launch {
        runCatching { repo.delete(item) }
            .onSuccess { _state.update { s -> s.copy(items = s.items.filterNot { it.id == item.id }, selectedItem = null) } }
            .onFailure { e -> _state.update { it.copy(error = e.message) } }
    }

    /**
     * Goes through save, so it also selects the item and ends any editing or adding.
     */
    fun togglePin(item: Item) = save(item.vaultId, item, item.data.copy(pinned = !item.data.pinned))

    fun recordRead(item: Item, what: String) = viewModelScope.launch {
        // Any failure is dropped without touching the state.
        runCatching { repo.recordRead(item, what) }
    }

    class Factory(private val repo: VaultRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = VaultViewModel(repo) as T
    }
}
