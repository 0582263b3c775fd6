/*
 * Calls the account panel's top-level suspend functions directly. Each takes a Context and an
 * email for an account that Host has signed up and stored on the device. An email with no stored
 * account comes back as an empty list, null or a not-found message rather than an exception.
 * Results are checked through the return values and by reading Host's backend state directly (SMS
 * outbox, TOTP codes, stored avatars and blocked senders). Each test has its own Host, closed
 * afterwards.
 */
package com.velrevik.core.accountpanel

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.vault.Host
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The panel's functions, against the stand-in, for an account stored on the device. */
@RunWith(AndroidJUnit4::class)
class PanelFunctionsTest {
    private val host = Host()
    /**
     * A getter, so each use reads the current host's context.
     */
    private val context get() = host.context
    private val ada = "ada@example.com"

    @After fun close() = host.close()

    @Test
    fun sessionsAndTwoStepSignIn() = runBlocking {
        host.signUp(ada)
        // Signing in again after signing up leaves two sessions for the account, exactly one of
        // them current.
        host.signIn(ada)
        val sessions = fetchSessions(context, ada)
        assertEquals(2, sessions.size)
        val other = sessions.single { !it.current }
        // The session that is not current is revoked by its id, leaving one.
        assertTrue(revokeSession(context, ada, other.id))
        assertEquals(1, fetchSessions(context, ada).size)
        assertEquals(emptyList<DeviceSession>(), fetchSessions(context, "nobody@example.com"))

        // Setup returns the TOTP secret; enabling then needs a code generated from it.
        val secret = twoFactorSetup(context, ada)!!
        assertFalse(twoFactorEnable(context, ada, "000000"))
        // The backend's totp computes the code that is valid now from the same secret.
        assertTrue(twoFactorEnable(context, ada, host.backend.accountRoutes.totp(secret)))
        assertTrue(fetchPanelStorage(context, ada)!!.twoFactorEnabled)
        // Turning two-step sign-in off also needs a current code.
        assertTrue(twoFactorDisable(context, ada, host.backend.accountRoutes.totp(secret)))
    }

    @Test
    fun phonesProfileAndPassword() = runBlocking {
        host.signUp(ada)
        // A null result means the code was sent; on failure these phone functions return the error
        // text, as the wrong-code check below shows.
        assertNull(sendPhoneCode(context, ada, "0721 234 567", "RO", "recovery"))
        // The RO number "0721 234 567" normalizes to this value once its leading 0 and spaces are
        // dropped and dial code 40 is added.
        val phone = "+40721234567"
        assertEquals("That code is not right", verifyPhoneCode(context, ada, "0721 234 567", "RO", "000000", "recovery"))
        val code = host.backend.accountRoutes.outbox.last { it.to == phone }.code
        assertNull(verifyPhoneCode(context, ada, "0721 234 567", "RO", code, "recovery"))
        // A correct code stores the number as the recovery phone and marks it verified.
        assertEquals(phone to true, fetchPanelStorage(context, ada)!!.let { it.recoveryPhone to it.recoveryPhoneVerified })
        assertTrue(removePhone(context, ada, "recovery"))
        assertNull(fetchPanelStorage(context, ada)!!.recoveryPhone)

        assertTrue(setDevicePrompt(context, ada, true))
        // The first email in the list becomes the recovery email.
        assertTrue(updateRecovery(context, ada, listOf("backup@example.org"), null))
        fetchPanelStorage(context, ada)!!.let { assertTrue(it.devicePromptEnabled); assertEquals("backup@example.org", it.recoveryEmail) }

        // changePassword returns a localized error string on failure and null on success.
        assertEquals(context.getString(R.string.panel_password_wrong), changePassword(context, ada, "wrong", "new-password-2"))
        assertNull(changePassword(context, ada, Host.PASSWORD, "new-password-2"))
        assertEquals(context.getString(R.string.panel_account_not_found), changePassword(context, "nobody@example.com", "a", "b"))

        // The returned URL is also written into the user stored on the device, as the next check
        // shows.
        val url = uploadAvatarBytes(context, ada, byteArrayOf(1, 2, 3), "image/png")!!
        val manager = VelrevikAccountManager(context)
        assertEquals(url, manager.userFor(manager.accountByEmail(ada)!!)!!.avatarUrl)
        // The image/png type decides the stored file's suffix.
        assertTrue(host.backend.account(ada)!!.avatarUrl!!.endsWith(".png"))
        // The backend holds the uploaded bytes unchanged.
        assertTrue(host.backend.accountRoutes.avatars.values.single().contentEquals(byteArrayOf(1, 2, 3)))
    }

    @Test
    fun familyConnectionsBlockedSendersAndCountries() = runBlocking {
        host.signUp(ada)
        host.signUp("bob@example.com", first = "Bob")
        // An account with no family yet is eligible to create one.
        assertTrue(fetchFamily(context, ada)!!.eligible)
        assertTrue(familyAction(context, ada, "create"))
        assertTrue(familyAction(context, ada, "invite", mapOf("email" to JsonPrimitive("bob@example.com"))))
        // The invited account sees the invite, with the owner it came from.
        val invite = fetchFamily(context, "bob@example.com")!!.myInvites.single()
        assertEquals(ada, invite.owner!!.email)
        assertTrue(familyAction(context, "bob@example.com", "accept", mapOf("id" to JsonPrimitive(invite.id))))
        fetchFamily(context, ada)!!.family!!.let { assertTrue(it.isOwner); assertEquals(listOf("bob@example.com"), it.members.map { m -> m.email }) }
        // A member who is not the owner cannot invite.
        assertFalse(familyAction(context, "bob@example.com", "invite", mapOf("email" to JsonPrimitive("x@example.com"))))
        assertTrue(familyAction(context, "bob@example.com", "leave"))
        // After the member leaves, the owner's family has no members.
        assertTrue(fetchFamily(context, ada)!!.family!!.members.isEmpty())

        val ticket = linkTicket(context, ada)!!
        // The backend redeems the ticket as if the provider had finished linking, so the
        // connection then appears.
        host.backend.accountRoutes.redeemTicket(ticket, "shopify", "ada@shop.example")
        assertEquals(listOf("shopify"), fetchConnections(context, ada).map { it.provider })
        assertTrue(disconnectProvider(context, ada, "shopify"))
        // A second disconnect of the same provider returns false, since nothing is left to remove.
        assertFalse(disconnectProvider(context, ada, "shopify"))

        // Seeds the blocked list, keyed by the account's backend id, with one row whose id is 7.
        host.backend.accountRoutes.blocked[host.backend.account(ada)!!.id] = mutableListOf(7L to "spam@example.net")
        assertEquals(listOf("spam@example.net"), fetchBlockedSenders(context, ada).map { it.sender_email })
        // Unblocking works by the row id, not the address.
        assertTrue(unblockSender(context, ada, 7))
        assertTrue(fetchBlockedSenders(context, ada).isEmpty())

        // The second call, made after the backend is closed, still returns 5 countries, so the
        // list is served from the cache without the network.
        assertEquals(5, PhoneCountryCache.get(context, ada).size)
        host.backend.close()
        assertEquals(5, PhoneCountryCache.get(context, ada).size)
    }
}
