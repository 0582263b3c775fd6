package com.velrevik.core.accountpanel

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.velrevik.core.auth.VelrevikAccountManager
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The account panel: the accounts on this device with [selectedEmail] first, its storage and
 * the footer links. The last fetch shows at once while the storage is read again.
 */
@Composable
fun AccountPanel(
    selectedEmail: String,
    onSwitch: (accountEmail: String) -> Unit,
    onAdd: () -> Unit,
    onManageDevice: () -> Unit,
) {
    val context = LocalContext.current
    val data = remember(selectedEmail) {
        val cached = PanelCache.last?.takeIf { PanelCache.lastStorageEmail == selectedEmail }
        mutableStateOf(panelAccounts(context, selectedEmail, cached?.storage))
    }
    val collapsed = remember { mutableStateOf(true) }
    LaunchedEffect(selectedEmail) {
        val fresh = panelAccounts(context, selectedEmail, fetchPanelStorage(context, selectedEmail) ?: data.value.storage)
        data.value = fresh
        PanelCache.remember(fresh, selectedEmail)
    }
    val open = { url: String -> openUrl(context, url) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        AccountPanelContent(onSwitch, selectedEmail, context, data, collapsed, onAdd, onManageDevice)()
        PanelFooterActions(selectedEmail, data.value.storage, open)
        PanelLegalFooter(open)
    }
}

/** The device's accounts split into the selected one and the others. */
private fun panelAccounts(context: Context, selectedEmail: String, storage: PanelStorage?): PanelData {
    val manager = VelrevikAccountManager(context)
    val accounts = manager.accounts().mapNotNull { manager.userFor(it)?.let(::PanelAccount) }
    val selected = accounts.firstOrNull { it.user.email.equals(selectedEmail, ignoreCase = true) }
    return PanelData(selected, accounts - setOfNotNull(selected), storage)
}

/** Storage and security fields of the account's profile (`auth/me`), or null when unreadable. */
internal suspend fun fetchPanelStorage(context: Context, email: String): PanelStorage? =
    withClient(context, email) { client ->
        val user = client.get("auth/me").body<JsonObject>()["user"] as? JsonObject ?: return@withClient null
        fun text(key: String) = (user[key] as? JsonPrimitive)?.contentOrNull
        fun flag(key: String) = text(key).toBoolean()
        fun bytes(key: String) = text(key)?.toDoubleOrNull()?.toLong() ?: 0L
        PanelStorage(
            used = bytes("storage_used"),
            quota = bytes("storage_quota"),
            plan = text("plan"),
            passwordChangedAt = text("password_changed_at"),
            twoFactorEnabled = flag("two_factor_enabled"),
            devicePromptEnabled = flag("device_prompt_enabled"),
            recoveryEmails = (user["recovery_emails"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
            phone = text("phone"),
            recoveryPhone = text("recovery_phone"),
            recoveryPhoneVerified = flag("recovery_phone_verified"),
        )
    }
