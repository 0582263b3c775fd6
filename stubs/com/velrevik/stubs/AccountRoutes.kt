/*
 * STAND-IN (part of Backend): the account service behind sign-in and the account panel: second
 * factors and their codes, OAuth and Google sign-in, signup phone checks, sessions, phones, family,
 * profile, password, avatar, languages, connections, blocked senders and mail labels.
 */
package com.velrevik.stubs

import com.velrevik.stubs.Backend.Companion.error
import com.velrevik.stubs.Backend.Companion.json
import com.velrevik.stubs.Backend.Companion.toJson
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class AccountRoutes(private val b: Backend) {
    /** A code sent by mail or text, as the recipient would read it. */
    class Sent(val to: String, val code: String, val purpose: String)
    class Session(val id: Long, var jti: String, val device: String, val createdAt: String, var lastSeen: String)
    class Family(val id: Long, val owner: Int, val members: MutableList<Int> = mutableListOf(), val invites: MutableMap<String, String> = mutableMapOf())
    class Label(val id: Int, val owner: Int, val name: String, val color: String?, val emails: MutableSet<String> = mutableSetOf())

    val outbox = mutableListOf<Sent>()
    val countries = listOf(
        listOf("GB", "United Kingdom", "44", "🇬🇧"), listOf("US", "United States", "1", "🇺🇸"),
        listOf("DE", "Germany", "49", "🇩🇪"), listOf("RO", "Romania", "40", "🇷🇴"), listOf("JP", "Japan", "81", "🇯🇵"),
    )
    var phoneRequired = true
    private val codes = mutableMapOf<String, String>()
    private val proofs = mutableMapOf<String, String>()
    private val totpSecrets = mutableMapOf<Int, String>()
    private val pendingSecrets = mutableMapOf<Int, String>()
    private val oauthCodes = mutableMapOf<String, Pair<Int, String>>()
    private val googleTokens = mutableMapOf<String, Pair<Int, String>>()
    private val tickets = mutableMapOf<String, Int>()
    val sessions = mutableMapOf<Int, MutableList<Session>>()
    val revoked = mutableSetOf<String>()
    val families = mutableListOf<Family>()
    val connections = mutableMapOf<Int, MutableList<Pair<String, String>>>()
    val blocked = mutableMapOf<Int, MutableList<Pair<Long, String>>>()
    val labels = mutableListOf<Label>()
    val avatars = mutableMapOf<String, ByteArray>()

    private val random = java.security.SecureRandom()
    private fun newCode() = (100000 + random.nextInt(900000)).toString()
    private fun send(to: String, purpose: String) = newCode().also { codes["$purpose|$to"] = it; outbox += Sent(to, it, purpose) }
    private fun take(to: String, purpose: String, code: String?) = code != null && codes["$purpose|$to"] == code && codes.remove("$purpose|$to") != null
    private fun Call.field(key: String, value: Any?) { me.fields[key] = value.toJson() }

    /** RFC 6238 code of a base32 secret for the current 30-second step. */
    fun totp(secret: String, step: Long = System.currentTimeMillis() / 30_000): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val bits = secret.uppercase().filter { it in alphabet }.map { alphabet.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "RAW")) }.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val o = hash.last().toInt() and 0xF
        val n = ((hash[o].toInt() and 0x7F) shl 24) or ((hash[o + 1].toInt() and 0xFF) shl 16) or ((hash[o + 2].toInt() and 0xFF) shl 8) or (hash[o + 3].toInt() and 0xFF)
        return (n % 1_000_000).toString().padStart(6, '0')
    }

    /** The token of a new signed-in session of [account], as a login reply. */
    fun signIn(account: Backend.Account, device: String): Any {
        val token = b.issueToken(account)
        sessions.getOrPut(account.id) { mutableListOf() } += Session(b.nextId(), jti(token), device, b.now(), b.now())
        return json("user" to b.auth.userJson(account), "token" to token)
    }

    fun jti(token: String): String = runCatching {
        kotlinx.serialization.json.Json.parseToJsonElement(Base64.getUrlDecoder().decode(token.split('.')[1]).decodeToString())
            .let { (it as kotlinx.serialization.json.JsonObject)["jti"]!!.let { j -> (j as JsonPrimitive).content } }
    }.getOrDefault("")

    /** Plays the OAuth provider's redirect: a one-time code for [email], bound to a PKCE S256 [challenge]. */
    fun issueOAuthCode(email: String, challenge: String): String = b.randomHex(12).also { oauthCodes[it] = b.account(email)!!.id to challenge }

    /** Plays Google: an ID token for [email] carrying [nonce]. */
    fun issueGoogleIdToken(email: String, nonce: String): String = "gid.${b.randomHex(16)}".also { googleTokens[it] = b.account(email)!!.id to nonce }

    /** Plays a marketplace redeeming a link ticket: the account gains a connection to [provider]. */
    fun redeemTicket(ticket: String, provider: String, email: String) {
        val id = tickets.remove(ticket) ?: error("unknown ticket")
        connections.getOrPut(id) { mutableListOf() } += provider to email
    }

    fun install() {
        b.route("POST", "auth/2fa/send-email-code", auth = false) {
            val a = b.account(str("email").orEmpty())?.takeIf { b.checkPassword(it, str("password").orEmpty()) } ?: return@route error(401, "Wrong e-mail or password")
            val to = recoveryEmails(a).getOrNull(str("optionIndex")?.toIntOrNull() ?: -1) ?: return@route error(400, "No such recovery e-mail")
            send(to, "login-email"); json("ok" to true)
        }
        b.route("POST", "auth/2fa/send-phone-code", auth = false) {
            val a = b.account(str("email").orEmpty())?.takeIf { b.checkPassword(it, str("password").orEmpty()) } ?: return@route error(401, "Wrong e-mail or password")
            val phone = a.fields["phone"]?.let { (it as? JsonPrimitive)?.contentOrNull } ?: return@route error(400, "No phone on this account")
            send(phone, "login-phone"); json("ok" to true)
        }
        b.route("POST", "auth/oauth/app-exchange", auth = false) {
            // A code stays valid until it is exchanged once, with no time limit. OAuth providers
            // expire authorization codes shortly after issuing them.
            val (id, challenge) = oauthCodes.remove(str("code")) ?: return@route error(400, "This sign-in link has expired")
            val digest = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(str("verifier").orEmpty().toByteArray()))
            if (digest != challenge) return@route error(400, "Verifier does not match")
            signIn(b.accounts.first { it.id == id }, "OAuth")
        }
        b.route("POST", "auth/oauth/google/id-token", auth = false) {
            // The token is an opaque string from issueGoogleIdToken, used once, and its nonce is
            // kept beside it. Google's ID tokens are signed JWTs that carry the nonce inside and
            // are checked by signature.
            val (id, nonce) = googleTokens.remove(str("idToken")) ?: return@route error(401, "Google sign-in failed")
            if (nonce != str("nonce")) return@route error(401, "Nonce does not match")
            signIn(b.accounts.first { it.id == id }, "Google")
        }
        b.route("GET", "auth/signup/requirements", auth = false) { json("phoneRequired" to phoneRequired, "whatsappReady" to false) }
        b.route("GET", "auth/phone/countries", auth = false) {
            countries.map { (iso, name, dial, flag) -> json("iso" to iso, "name" to name, "dial" to dial, "flag" to flag) }.toJson()
        }
        b.route("POST", "auth/signup/phone/send/app", auth = false) {
            val phone = normalise(str("phone"), str("country")) ?: return@route json("error" to "Enter a valid phone number").let { Reply(400, it) }
            send(phone, "signup"); json("phone" to phone)
        }
        b.route("POST", "auth/signup/phone/verify", auth = false) {
            val phone = normalise(str("phone"), str("country")) ?: return@route error(400, "Enter a valid phone number")
            if (!take(phone, "signup", str("code"))) return@route error(400, "That code is not right")
            val proof = b.randomHex(16).also { proofs[it] = phone }
            json("ok" to true, "proof" to proof, "phone" to phone)
        }
        // Sessions and second factor of the signed-in account.
        b.route("GET", "auth/sessions") {
            val current = jti(b.bearer(exchange).orEmpty())
            json("sessions" to sessions[me.id].orEmpty().map {
                json("id" to it.id, "deviceName" to it.device, "created_at" to it.createdAt, "last_seen_at" to it.lastSeen, "current" to (it.jti == current))
            })
        }
        b.route("DELETE", "auth/sessions/(\\d+)") {
            val list = sessions[me.id].orEmpty().toMutableList()
            val s = list.firstOrNull { it.id.toString() == groups[0] } ?: return@route error(404, "No such session")
            revoked += s.jti; sessions[me.id]!!.remove(s); json("ok" to true)
        }
        b.route("POST", "auth/2fa/setup") {
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            val secret = b.randomHex(16).map { alphabet[it.code % 32] }.joinToString("")
            pendingSecrets[me.id] = secret; json("secret" to secret)
        }
        b.route("POST", "auth/2fa/enable") {
            val secret = pendingSecrets[me.id] ?: return@route error(400, "Start the setup first")
            if (str("code") != totp(secret)) return@route error(400, "That code is not right")
            totpSecrets[me.id] = pendingSecrets.remove(me.id)!!; field("two_factor_enabled", true); json("ok" to true)
        }
        b.route("POST", "auth/2fa/disable") {
            val secret = totpSecrets[me.id] ?: return@route error(400, "Two-step sign-in is off")
            if (str("code") != totp(secret)) return@route error(400, "That code is not right")
            totpSecrets.remove(me.id); field("two_factor_enabled", false); json("ok" to true)
        }
        // Phones, profile, password, avatar.
        b.route("POST", "auth/phone/send-code") {
            val phone = normalise(str("phone"), str("country")) ?: return@route error(400, "Enter a valid phone number")
            send(phone, "panel-${str("purpose")}"); json("ok" to true)
        }
        b.route("POST", "auth/phone/verify") {
            val phone = normalise(str("phone"), str("country")) ?: return@route error(400, "Enter a valid phone number")
            if (!take(phone, "panel-${str("purpose")}", str("code"))) return@route error(400, "That code is not right")
            if (str("purpose") == "recovery") { field("recovery_phone", phone); field("recovery_phone_verified", true) } else field("phone", phone)
            json("ok" to true)
        }
        b.route("DELETE", "auth/phone") {
            when (query["which"]) {
                "recovery" -> { me.fields.remove("recovery_phone"); me.fields.remove("recovery_phone_verified") }
                "login" -> me.fields.remove("phone")
                else -> return@route error(400, "Say which phone")
            }
            json("ok" to true)
        }
        b.route("PUT", "auth/profile") {
            bool("devicePromptEnabled")?.let { field("device_prompt_enabled", it) }
            (body["recoveryEmails"] as? JsonArray)?.let { field("recovery_emails", it) }
            str("phone")?.let { field("phone", it) }
            json("user" to b.auth.userJson(me))
        }
        b.route("POST", "auth/change-password") {
            if (!b.checkPassword(me, str("currentPassword").orEmpty())) return@route error(400, "The current password is wrong")
            val new = str("newPassword").orEmpty()
            if (new.length < 8) return@route error(422, "The new password needs at least 8 characters")
            me.passwordHash = b.hashPassword(new); field("password_changed_at", b.now()); json("ok" to true)
        }
        b.route("POST", "auth/avatar") {
            val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            val boundary = "--" + type.substringAfter("boundary=", "").trim('"')
            val text = String(raw, Charsets.ISO_8859_1)
            val part = text.split(boundary).firstOrNull { "name=\"avatar\"" in it || "filename=" in it } ?: return@route error(400, "No image")
            val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val ext = if ("png" in part.substringBefore("\r\n\r\n")) "png" else "jpg"
            val name = "${me.id}-${b.nextId()}.$ext"
            avatars[name] = bytes
            me.avatarUrl = "${b.origin}/avatars/$name"
            json("avatarUrl" to me.avatarUrl)
        }
        b.route("GET", "avatars/([^/]+)", auth = false) { avatars[groups[0]]?.let { Reply(200, it, "image/" + groups[0].substringAfter('.')) } ?: error(404, "No such avatar") }
        b.route("GET", "auth/language") {
            val list = (me.fields["languages"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
            json("language" to (list.firstOrNull() ?: "en"), "languages" to list)
        }
        b.route("PUT", "auth/language") {
            val list = (body["languages"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: listOfNotNull(str("locale"))
            field("languages", list); json("ok" to true)
        }
        // Connections and blocked senders.
        b.route("GET", "auth/oauth/connections") {
            connections[me.id].orEmpty().map { (provider, email) -> json("provider" to provider, "email" to email) }.toJson()
        }
        b.route("DELETE", "auth/oauth/connections/([^/]+)") {
            if (connections[me.id]?.removeIf { it.first == groups[0] } != true) return@route error(404, "Not connected")
            json("ok" to true)
        }
        b.route("POST", "auth/oauth/link-ticket") { json("ticket" to b.randomHex(12).also { tickets[it] = me.id }) }
        b.route("GET", "auth/blocked-senders") {
            json("blocked" to blocked[me.id].orEmpty().map { (id, sender) -> json("id" to id, "sender_email" to sender) })
        }
        b.route("POST", "auth/blocked-senders") {
            val sender = str("senderEmail")?.lowercase() ?: return@route error(400, "senderEmail is required")
            val list = blocked.getOrPut(me.id) { mutableListOf() }
            if (list.none { it.second == sender }) list += b.nextId() to sender
            json("ok" to true)
        }
        b.route("DELETE", "auth/blocked-senders/(\\d+)") {
            if (blocked[me.id]?.removeIf { it.first.toString() == groups[0] } != true) return@route error(404, "Not blocked")
            json("ok" to true)
        }
        b.route("GET", "auth/labels") {
            labels.filter { it.owner == me.id }.map { json("id" to it.id, "name" to it.name, "color" to it.color, "count" to it.emails.size) }.toJson()
        }
        b.route("POST", "auth/labels") {
            val name = str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return@route error(400, "name is required")
            if (labels.any { it.owner == me.id && it.name == name }) return@route error(409, "That label exists")
            labels += Label(labels.size + 1, me.id, name, str("color")); json("ok" to true)
        }
        b.route("POST", "auth/labels/(\\d+)/apply") {
            val label = labels.firstOrNull { it.id.toString() == groups[0] && it.owner == me.id } ?: return@route error(404, "No such label")
            val email = str("emailId") ?: return@route error(400, "emailId is required")
            if (b.mail.messages.none { it.id == email && it.owner == me.id }) return@route error(404, "No such message")
            label.emails += email; json("ok" to true)
        }
        FamilyRoutes(b, this).install()
    }

    fun recoveryEmails(a: Backend.Account): List<String> =
        (a.fields["recovery_emails"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()

    fun hasTotp(a: Backend.Account) = a.id in totpSecrets
    fun checkSecondFactor(a: Backend.Account, method: String?, code: String?): Boolean = when (method) {
        "email" -> recoveryEmails(a).any { take(it, "login-email", code) }
        "phone" -> (a.fields["phone"] as? JsonPrimitive)?.contentOrNull?.let { take(it, "login-phone", code) } == true
        else -> totpSecrets[a.id]?.let { code == totp(it) } == true
    }

    /** A phone proof made by the signup check, consumed by registration. */
    fun takeProof(proof: String?): String? = proof?.let { proofs.remove(it) }

    /** `+<dial code><digits>` for a phone in [iso]'s numbering, or null when either is unusable. */
    fun normalise(phone: String?, iso: String?): String? {
        val digits = phone?.filter { it.isDigit() }?.trimStart('0')?.takeIf { it.length in 6..14 } ?: return null
        if (phone.trim().startsWith("+")) return "+$digits"
        val dial = countries.firstOrNull { it[0].equals(iso, ignoreCase = true) }?.get(2) ?: return null
        return "+$dial$digits"
    }
}
