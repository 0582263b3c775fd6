/*
 * STAND-IN: the maker's backend servers (vault, auth, mail, drive, account and updates), which
 * cannot be had here. A small in-memory server on the JDK's com.sun.net.httpserver, started on a
 * loopback port; every reply is computed from its state and the request. Tests and the start
 * launcher point the app at it through the system property `velrevik.api.origin`.
 */
package com.velrevik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** A reply other than plain JSON: a status with a body of any type. */
class Reply(val status: Int, val body: ByteArray, val type: String = "application/json") {
    constructor(status: Int, json: JsonElement) : this(status, json.toString().toByteArray())
}

/** One request as a route sees it: path groups, query, JSON body and the signed-in user. */
class Call(val exchange: HttpExchange, val groups: List<String>, val user: Backend.Account?) {
    val raw: ByteArray by lazy { exchange.requestBody.readBytes() }
    val body: JsonObject by lazy { runCatching { Json.parseToJsonElement(raw.decodeToString()).jsonObject }.getOrDefault(JsonObject(emptyMap())) }
    val query: Map<String, String> by lazy {
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }
    val me: Backend.Account get() = user!!
    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull
    fun long(key: String): Long? = (body[key] as? JsonPrimitive)?.longOrNull
    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull()
}

class Backend private constructor(private val server: HttpServer) : AutoCloseable {

    /** A user of the stand-in, with every piece of account state the endpoints keep. */
    class Account(val id: Int, var email: String, var passwordHash: String, var firstName: String?, var lastName: String?) {
        var avatarUrl: String? = null
        var storageUsed = 0L
        var storageQuota = 15L * 1024 * 1024 * 1024
        var plan: String? = "Free"
        val fields = mutableMapOf<String, JsonElement>()
    }

    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handler: Call.() -> Any?)

    val port: Int get() = server.address.port
    val origin: String get() = "http://127.0.0.1:$port"

    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val routes = mutableListOf<Route>()
    private val ids = AtomicLong(1000)
    val accounts = mutableListOf<Account>()
    /** Token lifetime for new sign-ins, in seconds. */
    var tokenSeconds = 3600L

    val auth = AuthRoutes(this)
    val accountRoutes = AccountRoutes(this)
    val vault = VaultRoutes(this)
    val mail = MailRoutes(this)
    val drive = DriveRoutes(this)
    val updates = UpdateRoutes(this)

    init {
        server.createContext("/") { ex -> synchronized(this) { serve(ex) } }
        auth.install()
        accountRoutes.install()
        vault.install()
        mail.install()
        drive.install()
        updates.install()
    }

    fun route(method: String, pattern: String, auth: Boolean = true, handler: Call.() -> Any?) {
        routes += Route(method, Regex(pattern), auth, handler)
    }

    fun nextId(): Long = ids.incrementAndGet()
    fun now(): String = Instant.now().toString()
    fun randomHex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun account(email: String): Account? = accounts.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** Signs a JWT-shaped HS256 token for [account] that expires [seconds] from now. */
    fun issueToken(account: Account, seconds: Long = tokenSeconds): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(buildJsonObject {
            put("sub", account.id); put("email", account.email)
            put("iat", Instant.now().epochSecond); put("exp", Instant.now().epochSecond + seconds)
            put("jti", randomHex(8))
        }.toString().toByteArray())
        return "$header.$payload.${b64.encodeToString(sign("$header.$payload"))}"
    }

    /** The account a token names when its signature holds; [allowExpired] skips the `exp` check. */
    fun verifyToken(token: String?, allowExpired: Boolean = false): Account? {
        val parts = token?.split('.')?.takeIf { it.size == 3 } ?: return null
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(sign("${parts[0]}.${parts[1]}"))
        if (!java.security.MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val claims = runCatching { Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject }.getOrNull() ?: return null
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: return null
        if (!allowExpired && exp <= Instant.now().epochSecond) return null
        if (claims["jti"]?.jsonPrimitive?.contentOrNull in accountRoutes.revoked) return null
        val id = claims["sub"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
        return accounts.firstOrNull { it.id == id }
    }

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    fun hashPassword(password: String, salt: String = randomHex(16)): String {
        val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(), 10_000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return "$salt:${Base64.getEncoder().encodeToString(hash)}"
    }

    fun checkPassword(account: Account, password: String): Boolean =
        hashPassword(password, account.passwordHash.substringBefore(':')) == account.passwordHash

    fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    private fun serve(ex: HttpExchange) {
        val reply = try {
            // Every base URL ends in /api except the updates host; both reach the same routes.
            val path = ex.requestURI.rawPath.removePrefix("/").removePrefix("api/").trimEnd('/')
            val candidates = routes.filter { it.pattern.matches(path) }
            val route = candidates.firstOrNull { it.method == ex.requestMethod }
            when {
                candidates.isEmpty() -> error(404, "not found")
                route == null -> error(405, "method not allowed")
                else -> {
                    val user = verifyToken(bearer(ex))
                    if (route.auth && user == null) error(401, "Unauthorized")
                    else {
                        val groups = route.pattern.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
                        when (val out = route.handler(Call(ex, groups, user))) {
                            is Reply -> out
                            is JsonElement -> Reply(200, out)
                            else -> Reply(200, JsonObject(mapOf("ok" to JsonPrimitive(true))))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            error(500, e.toString())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    override fun close() = server.stop(0)

    companion object {
        /** Starts a stand-in on a free loopback port. */
        fun start(): Backend {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            return Backend(server).also { server.start() }
        }

        fun error(status: Int, message: String) = Reply(status, buildJsonObject { put("error", message) })
        fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to v.toJson() })

        fun Any?.toJson(): JsonElement = when (this) {
            null -> JsonNull
            is JsonElement -> this
            is String -> JsonPrimitive(this)
            is Number -> JsonPrimitive(this)
            is Boolean -> JsonPrimitive(this)
            is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJson() })
            is Iterable<*> -> JsonArray(map { it.toJson() })
            else -> JsonPrimitive(toString())
        }
    }
}
