/*
 * STAND-IN (part of Backend): the vault service. It keeps only what the app sends: KDF salt,
 * wrapped keys and item ciphertext; it can decrypt nothing.
 */
package com.velrevik.stubs

import com.velrevik.stubs.Backend.Companion.error
import com.velrevik.stubs.Backend.Companion.json
import com.velrevik.stubs.Backend.Companion.toJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class VaultRoutes(private val b: Backend) {
    class Record(var salt: String, var iterations: Int, val publicKey: String, var encPrivateKey: String, var mkCheck: String)
    /** A vault; [wraps] holds each member's wrapped copy of its key, by user id. */
    class Vault(val id: String, val kind: String, val name: String, val owner: Int, val wraps: MutableMap<Int, String>, var keyVersion: Int = 1)
    class Item(val id: String, val vaultId: String, val type: String, var ciphertext: String?, val createdAt: String, var updatedAt: String)
    class Read(val userId: Int, val itemId: String, val what: String, val at: String)

    val records = mutableMapOf<Int, Record>()
    val vaults = mutableListOf<Vault>()
    val items = mutableListOf<Item>()
    val reads = mutableListOf<Read>()
    /** Integrity nonces issued and not yet used. */
    val nonces = mutableSetOf<String>()

    private fun Call.vault(id: String): Vault? = vaults.firstOrNull { it.id == id && me.id in it.wraps }
    private fun Call.item(id: String): Item? = items.firstOrNull { it.id == id && vault(it.vaultId) != null }

    fun install() {
        b.route("GET", "vault/me") {
            val r = records[me.id] ?: return@route json("setUp" to false)
            json(
                "setUp" to true, "kdf" to json("salt" to r.salt, "iterations" to r.iterations),
                "publicKey" to r.publicKey, "encPrivateKey" to r.encPrivateKey, "mkCheck" to r.mkCheck,
            )
        }
        b.route("POST", "vault/setup") {
            if (me.id in records) return@route error(409, "The vault is already set up")
            val publicKey = str("publicKey") ?: return@route error(400, "publicKey is required")
            records[me.id] = Record(
                str("kdfSalt") ?: return@route error(400, "kdfSalt is required"),
                long("kdfIterations")?.toInt() ?: return@route error(400, "kdfIterations is required"),
                publicKey, str("encPrivateKey").orEmpty(), str("mkCheck").orEmpty(),
            )
            val vault = Vault("v${b.nextId()}", "personal", "Personal", me.id, mutableMapOf(me.id to str("personalVaultWrappedKey").orEmpty()))
            vaults += vault
            json("personalVaultId" to vault.id)
        }
        b.route("POST", "vault/password") {
            val r = records[me.id] ?: return@route error(409, "The vault is not set up")
            r.salt = str("salt") ?: return@route error(400, "salt is required")
            r.iterations = long("iterations")?.toInt() ?: return@route error(400, "iterations is required")
            r.encPrivateKey = str("encPrivateKey") ?: r.encPrivateKey
            r.mkCheck = str("mkCheck") ?: r.mkCheck
            (body["personalKeys"] as? JsonArray).orEmpty().forEach { e ->
                val o = e as JsonObject
                val id = (o["vaultId"] as JsonPrimitive).content
                val v = vault(id)?.takeIf { it.kind == "personal" && it.owner == me.id } ?: return@route error(404, "No personal vault $id")
                v.wraps[me.id] = (o["encKey"] as JsonPrimitive).content
            }
            json("ok" to true)
        }
        b.route("GET", "vault/vaults") {
            vaults.filter { me.id in it.wraps }.map {
                json("id" to it.id, "kind" to it.kind, "name" to it.name, "wrappedKey" to it.wraps[me.id], "keyVersion" to it.keyVersion)
            }.toJson()
        }
        b.route("GET", "vault/vaults/([^/]+)/items") {
            val v = vault(groups[0]) ?: return@route error(404, "No such vault")
            json("keyVersion" to v.keyVersion, "items" to items.filter { it.vaultId == v.id && it.ciphertext != null }.map {
                json("id" to it.id, "type" to it.type, "ciphertext" to it.ciphertext, "keyVersion" to v.keyVersion, "createdAt" to it.createdAt, "updatedAt" to it.updatedAt)
            })
        }
        b.route("POST", "vault/vaults/([^/]+)/items") {
            val v = vault(groups[0]) ?: return@route error(404, "No such vault")
            val type = str("type")?.takeIf { it in setOf("login", "totp", "note") } ?: return@route error(400, "Unknown item type")
            Item("i${b.nextId()}", v.id, type, null, b.now(), b.now()).also { items += it }.let { json("id" to it.id) }
        }
        b.route("PUT", "vault/items/([^/]+)") {
            val item = item(groups[0]) ?: return@route error(404, "No such item")
            item.ciphertext = str("ciphertext") ?: return@route error(400, "ciphertext is required")
            item.updatedAt = b.now()
            json("ok" to true)
        }
        b.route("DELETE", "vault/items/([^/]+)") {
            val item = item(groups[0]) ?: return@route error(404, "No such item")
            items -= item
            json("ok" to true)
        }
        b.route("POST", "vault/items/([^/]+)/read") {
            val item = item(groups[0]) ?: return@route error(404, "No such item")
            reads += Read(me.id, item.id, str("what").orEmpty(), b.now())
            json("ok" to true)
        }
        b.route("GET", "vault/integrity/nonce") { json("nonce" to b.randomHex(24).also { nonces += it }) }
        // Like a licence server, the verdict is always a refusal: no integrity label at all.
        b.route("POST", "vault/integrity/verify") {
            if (!nonces.remove(str("nonce"))) return@route error(400, "Unknown nonce")
            json("device" to emptyList<String>(), "app" to "UNEVALUATED", "licensing" to "UNEVALUATED", "checkedAt" to System.currentTimeMillis())
        }
    }

    /** Plays another member: a team vault whose key [wraps] wraps, for its new id, to each member by user id. */
    fun addTeamVault(name: String, owner: Int, wraps: (String) -> Map<Int, String>): String =
        "v${b.nextId()}".also { id -> vaults += Vault(id, "team", name, owner, wraps(id).toMutableMap()) }

    /** Plays another member: an item in [vaultId] whose ciphertext is made for its new id. */
    fun addItem(vaultId: String, type: String, ciphertext: (String) -> String): String =
        Item("i${b.nextId()}", vaultId, type, null, b.now(), b.now()).also { it.ciphertext = ciphertext(it.id); items += it }.id
}
