/*
 * Hosts the vault's Compose UI and walks a gate state through the startup checks: services
 * present, an account available, one account chosen, a token obtained. onCreate applies the
 * screenshot flag, loads the saved theme, starts acquire and hands the gate, email, repository and
 * callbacks to VaultRoot, which recomposes whenever these state fields change. acquire runs in
 * lifecycleScope and only sets token and email just before Ready. Retry, the sign-in result,
 * account switching and a resume after services were missing all reset the gate to Loading and
 * call acquire again.
 */
package com.velrevik.vault

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.velrevik.core.auth.AppLocale
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.auth.VelrevikServices
import com.velrevik.core.auth.SessionRenewal
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.core.update.UpdatePrompt
import com.velrevik.vault.crypto.VaultSession
import com.velrevik.vault.data.VaultApi
import com.velrevik.vault.data.VaultKeystore
import com.velrevik.vault.data.VaultRepository
import com.velrevik.vault.security.IntegrityGate
import com.velrevik.vault.ui.VaultRoot
import com.velrevik.vault.ui.theme.ThemeMode
import kotlinx.coroutines.launch

private const val APPS_PAGE = "https://appmaker.example/apps"

// Screen capture opt-in, off by default.
const val CAPTURE_ALLOWED_BY_DEFAULT = false
/**
 * Private preferences file for the account choice, capture opt-in and theme; renaming a key below
 * loses the value stored under the old name.
 */
private const val PREFS = "vault"
private const val KEY_ACCOUNT = "account_email"
const val KEY_ALLOW_CAPTURE = "allow_capture"
private const val KEY_THEME = "theme"

/** Intent extra key for allowing screen capture. */
const val EXTRA_ALLOW_CAPTURE = "com.velrevik.vault.ALLOW_CAPTURE"

class MainActivity : FragmentActivity() {

    /**
     * Compose state, so assigning any of these from acquire or a callback recomposes VaultRoot.
     */
    private var gate by mutableStateOf(Gate.Loading)
    private var email by mutableStateOf("")
    private var themeMode by mutableStateOf(ThemeMode.System)

    private lateinit var accounts: VelrevikAccountManager

    // Current session token, read by the HTTP client on every request.
    @Volatile private var token: String? = null
    /**
     * The lambda is read on each request, so the client picks up a token stored later by acquire;
     * until then it yields null.
     */
    private val api = VaultApi(HttpClientFactory.create("https://mail.appmaker.example/api") { token })
    val repo = VaultRepository(api)
    /**
     * Built on first access, which happens when VaultRoot is composed, not while the activity's
     * fields are initialised.
     */
    private val integrity by lazy { IntegrityGate(this, api) }

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLocale.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Done before setContent so the first frame already carries the chosen secure flag.
        applySecureFlag()
        // Must be assigned before acquire, which reads this lateinit field.
        accounts = VelrevikAccountManager(this)
        themeMode = ThemeMode.parse(getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_THEME, null))
        acquire()
        setContent {
            VaultRoot(
                gate, email, repo, integrity, this@MainActivity,
                themeMode,
                onThemeToggle = {
                    themeMode = themeMode.next()
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_THEME, themeMode.name).apply()
                },
                onInstall = { VelrevikServices.openListing(this, false, APPS_PAGE) },
                onRetry = { gate = Gate.Loading; acquire() },
                onAddAccount = { addAccount() },
                onManageAccounts = { gate = Gate.PickAccount },
                onSwitchAccount = { switchTo(it) },
                overlay = { if (!captureSession) UpdatePrompt() },
            )
        }
    }

    /** True when this session may capture the screen; never in this build. */
    private val captureSession get() = false

    /** Blocks screenshots unless the user allowed capture or a capture session is active. */
    fun applySecureFlag() {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // With the default false and captureSession false, FLAG_SECURE is set unless the user has
        // stored true under the capture key.
        if (prefs.getBoolean(KEY_ALLOW_CAPTURE, CAPTURE_ALLOWED_BY_DEFAULT) || captureSession) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * signIn decides what an empty account list does: true opens the sign-in screen, false (after
     * returning from it) stops at NeedAccount so sign-in is not relaunched in a loop.
     */
    private fun acquire(signIn: Boolean = true) {
        lifecycleScope.launch {
            // Without Velrevik Services nothing further can run
            if (!VelrevikServices.isInstalled(this@MainActivity)) { gate = Gate.NeedServices; return@launch }
            val available = accounts.accounts()
            // Back from the sign-in screen with still no account, the choice is the user's.
            if (available.isEmpty()) { if (signIn) addAccount() else gate = Gate.NeedAccount; return@launch }
            // A saved email wins; otherwise only a lone account is chosen, so two accounts and
            // nothing saved leads to PickAccount.
            val picked = accounts.accountByEmail(getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_ACCOUNT, null))
                ?: available.singleOrNull()
            if (picked == null) { gate = Gate.PickAccount; return@launch }
            val t = accounts.requestToken(this@MainActivity, picked)
            // A null or empty token is treated as having no usable account.
            if (t.isNullOrEmpty()) { gate = Gate.NeedAccount; return@launch }
            // Renew the session token if needed before use
            token = SessionRenewal.ensureFresh(accounts, picked, t)
            email = picked.name
            gate = Gate.Ready
        }
    }

    private fun switchTo(account: String) {
        // Saved even when the account is unchanged, so the next acquire picks it through
        // accountByEmail.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_ACCOUNT, account).apply()
        // A different account must not retain the prior account's decrypted entries in memory
        if (!account.equals(email, ignoreCase = true)) {
            VaultSession.lock()
            VaultKeystore(this).clear()
        }
        // Loading first so the UI leaves the current screen while acquire runs.
        gate = Gate.Loading; acquire()
    }

    /**
     * If launching the sign-in intent throws, the services screen is shown instead.
     */
    private fun addAccount() { try { hubSignIn.launch(VelrevikServices.signInIntent()) } catch (_: Exception) { gate = Gate.NeedServices } }

    override fun onResume() {
        super.onResume()
        // Pairs with touch in onPause to lock when the app was away too long.
        VaultSession.lockIfIdle()
        // Rechecks after the user may have installed services while away.
        if (gate == Gate.NeedServices && VelrevikServices.isInstalled(this)) { gate = Gate.Loading; acquire() }
    }

    override fun onPause() { super.onPause(); VaultSession.touch() }

    /** Returning from the sign-in screen restarts account and token acquisition, without starting it again. */
    private val hubSignIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { gate = Gate.Loading; acquire(signIn = false) }
}
