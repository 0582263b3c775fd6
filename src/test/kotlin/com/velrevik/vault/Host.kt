package com.velrevik.vault

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.auth.VelrevikServices
import com.velrevik.core.model.Session
import com.velrevik.core.model.SignInStep
import com.velrevik.core.network.AuthApi
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.stubs.Backend
import com.velrevik.vault.crypto.VaultSession
import com.velrevik.vault.data.VaultApi
import com.velrevik.vault.data.VaultRepository
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part around the app: the backend stand-in on a loopback port with the origin setting
 * pointed at it, the Hub Services package, and accounts signed up and in through the app's own
 * [AuthApi] and stored with [VelrevikAccountManager.storeSession].
 */
class Host : AutoCloseable {
    /**
     * The origin property is set as the backend starts; property initialisers run in order, so it
     * is in place before [auth] builds its client below.
     */
    val backend: Backend = Backend.start().also { System.setProperty(HttpClientFactory.ORIGIN_PROPERTY, it.origin) }

    /**
     * Registered at construction and disposed first in [close], so the observer never outlives
     * this test's looper.
     */
    private val applyLoop = applyComposeWrites()

    /**
     * A getter, not a stored value, so every read gets the current test's application context.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The token provider returns null, so register and login go out without a token.
     */
    val auth = AuthApi(HttpClientFactory.create("https://mail.appmaker.example/api") { null })

    /** Registers the Hub Services package with its sign-in activity. */
    fun installHub() {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = VelrevikServices.PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = VelrevikServices.PACKAGE }
        })
        // The activity is registered as well as the package, so an intent for this component
        // resolves; it is exported so another package may start it.
        pm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = VelrevikServices.PACKAGE
            name = "com.velrevik.hub.signin.SignInActivity"
            exported = true
        })
    }

    /** Signs [email] up and in; with [store] the session lands in the device's accounts. */
    fun signUp(email: String, first: String = "Ada", last: String = "Lovelace", store: Boolean = true): Session = runBlocking {
        // The cast throws ClassCastException if login answers with any step other than Done.
        auth.register(email, PASSWORD, first, last)
        (auth.login(email, PASSWORD) as SignInStep.Done).session
    }.also { if (store) VelrevikAccountManager(context).storeSession(it.user, it.token) }

    /**
     * Every launched controller is kept so [close] can tear it down.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }

    /** Signs [email] in again, as another device would. */
    fun signIn(email: String): Session = runBlocking { (auth.login(email, PASSWORD) as SignInStep.Done).session }

    /** Draws what the window shows into a PNG at [file]. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        // A window not yet laid out has zero width or height, and createBitmap then throws
        // IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // parentFile is null for a bare file name; then nothing is created.
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    override fun close() {
        // The write observer goes first, so teardown writes post nothing to this test's looper.
        applyLoop.dispose()
        // Each teardown runs in runCatching, so one failing activity does not skip the rest or the
        // lines after it.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        // VaultSession is reached by name, not owned by this Host, so it is locked here before the
        // next test starts.
        VaultSession.lock()
        backend.close()
        // Cleared last, after the backend has closed its port.
        System.clearProperty(HttpClientFactory.ORIGIN_PROPERTY)
    }

    companion object {
        const val PASSWORD = "account-password-1"
    }
}

/** The vault repository of [session], as the app builds it, for arranging a test's vault. */
fun repository(session: Session) =
    VaultRepository(VaultApi(HttpClientFactory.create("https://mail.appmaker.example/api") { session.token }))

const val VAULT_PASSWORD = "vault-password-12"

/**
 * Compose applies state written outside composition through a loop that it starts once per
 * process, bound to that moment's main looper; Robolectric gives every test a new one. This runs
 * that loop on the current test's main looper until the handle is disposed.
 */
fun applyComposeWrites(): ObserverHandle {
    // Coalesces writes: one apply is posted until it runs, however many writes come meanwhile.
    val posted = AtomicBoolean(false)
    // Bound when called, so posts go to the current test's main looper.
    val main = Handler(Looper.getMainLooper())
    return Snapshot.registerGlobalWriteObserver {
        // The flag is cleared before sending, so writes made during the apply post a new one.
        if (posted.compareAndSet(false, true)) main.post { posted.set(false); Snapshot.sendApplyNotifications() }
    }
}
