/*
 * STAND-IN (part of Backend): the drive service — a tree of folders and files per account with
 * stars, pins, notes, trash, styles, public links, shares with other accounts and downloads.
 */
package com.velrevik.stubs

import com.velrevik.stubs.Backend.Companion.error
import com.velrevik.stubs.Backend.Companion.json
import com.velrevik.stubs.Backend.Companion.toJson
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

class DriveRoutes(private val b: Backend) {
    class Item(val id: Long, val owner: Int, var name: String, val type: String, var parentId: Long?, val content: ByteArray = ByteArray(0), val mime: String? = null) {
        var isStarred = false
        var isPublic = false
        var shareId: String? = null
        var notes: String? = null
        var color: String? = null
        var icon: String? = null
        var pin: Double? = null
        var trashed = false
        var updatedAt = ""
        var createdAt = ""
    }
    class Permission(val id: Long, val itemId: Long, val userId: Int, var role: String)

    val items = mutableListOf<Item>()
    val permissions = mutableListOf<Permission>()
    private val downloads = mutableMapOf<String, List<Long>>()

    /** Plays an upload from another client: a file of [content] under [parentId]. */
    fun addFile(owner: Backend.Account, name: String, content: ByteArray, parentId: Long? = null, mime: String = "text/plain"): Long =
        Item(b.nextId(), owner.id, name, "file", parentId, content, mime).also { it.updatedAt = b.now(); it.createdAt = it.updatedAt; items += it; usage(owner) }.id

    private fun usage(a: Backend.Account) { a.storageUsed = items.filter { it.owner == a.id }.sumOf { it.content.size.toLong() } }
    private fun item(id: Long?) = items.firstOrNull { it.id == id }
    private fun children(id: Long) = items.filter { it.parentId == id && !it.trashed }
    private fun ancestry(i: Item): List<Item> = generateSequence(i) { item(it.parentId) }.toList()
    private fun owner(i: Item) = b.accounts.first { it.id == i.owner }

    /** The share that gives [user] access to [i] (on it or a folder above), if any. */
    private fun grant(i: Item, user: Int) = ancestry(i).firstNotNullOfOrNull { a -> permissions.firstOrNull { it.itemId == a.id && it.userId == user } }
    private fun role(i: Item, user: Int) = if (i.owner == user) "owner" else grant(i, user)?.role
    private fun Call.readable(id: Long?) = item(id)?.takeIf { role(it, me.id) != null }
    private fun Call.editable(id: Long?) = item(id)?.takeIf { role(it, me.id) in setOf("owner", "edit") }

    private fun dto(i: Item, viewer: Int? = null) = json(
        "id" to i.id, "name" to i.name, "type" to i.type, "size" to (if (i.type == "folder") subtreeSize(i) else i.content.size),
        "mime_type" to i.mime, "parent_id" to i.parentId, "share_id" to i.shareId, "is_public" to i.isPublic, "is_starred" to i.isStarred,
        "notes" to i.notes, "child_count" to (if (i.type == "folder") children(i.id).size else null), "updated_at" to i.updatedAt,
        "created_at" to i.createdAt, "color" to i.color, "icon" to i.icon, "pin_position" to i.pin,
        "access_role" to viewer?.let { role(i, it) },
        "shared_by_email" to viewer?.takeIf { it != i.owner }?.let { owner(i).email },
        "shared_by_name" to viewer?.takeIf { it != i.owner }?.let { owner(i).firstName },
    )
    private fun subtreeSize(i: Item): Long = i.content.size + children(i.id).sumOf { subtreeSize(it) }
    private fun Call.ids(key: String) = (body[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.longOrNull }.orEmpty()
    private fun Call.touch(i: Item, change: Item.() -> Unit): Any { i.change(); i.updatedAt = b.now(); return json("ok" to true) }

    private fun access(i: Item, user: Int): Any {
        if (i.owner == user) return json("role" to "owner", "canEdit" to true, "isShared" to false)
        val g = grant(i, user) ?: return error(403, "No access")
        val root = item(g.itemId)!!
        return json(
            "role" to g.role, "canEdit" to (g.role == "edit"), "isShared" to true, "rootId" to root.id, "rootName" to root.name,
            "ownerEmail" to owner(i).email, "ownerName" to owner(i).firstName,
        )
    }

    fun install() {
        b.route("GET", "drive") {
            val parent = query["parentId"]?.toLongOrNull()
            if (parent != null && readable(parent) == null) return@route error(404, "No such folder")
            (if (parent == null) items.filter { it.owner == me.id && it.parentId == null && !it.trashed } else children(parent)).map { dto(it, me.id) }.toJson()
        }
        b.route("POST", "drive") {
            val name = str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return@route error(400, "name is required")
            val parent = long("parentId")
            if (parent != null && editable(parent)?.type != "folder") return@route error(404, "No such folder")
            val ownerId = item(parent)?.owner ?: me.id
            Item(b.nextId(), ownerId, name, "folder", parent).also { it.updatedAt = b.now(); it.createdAt = it.updatedAt; items += it }.let { json("id" to it.id) }
        }
        b.route("GET", "drive/search") {
            val q = query["q"].orEmpty().lowercase()
            json("results" to items.filter { it.owner == me.id && !it.trashed && q.isNotEmpty() && q in it.name.lowercase() }.map { dto(it, me.id) })
        }
        b.route("GET", "drive/starred") { items.filter { it.owner == me.id && it.isStarred && !it.trashed }.map { dto(it, me.id) }.toJson() }
        b.route("GET", "drive/recent") { items.filter { it.owner == me.id && !it.trashed }.sortedByDescending { it.updatedAt }.take(20).map { dto(it, me.id) }.toJson() }
        b.route("GET", "drive/trash") { items.filter { it.owner == me.id && it.trashed }.map { dto(it, me.id) }.toJson() }
        b.route("POST", "drive/trash") { ids("ids").mapNotNull { editable(it) }.forEach { it.trashed = false }; json("ok" to true) }
        b.route("DELETE", "drive/trash") {
            val doomed = ids("ids").mapNotNull { item(it)?.takeIf { i -> i.owner == me.id && i.trashed } }
            items.removeAll { i -> ancestry(i).any { it in doomed } }
            usage(me); json("ok" to true)
        }
        b.route("GET", "drive/pins") { json("pins" to items.filter { it.owner == me.id && it.pin != null && !it.trashed }.sortedBy { it.pin }.map { dto(it, me.id) }) }
        b.route("PATCH", "drive/rename") {
            val i = editable(long("id")) ?: return@route error(404, "No such item")
            val name = str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return@route error(400, "name is required")
            touch(i) { this.name = name }
        }
        b.route("POST", "drive/move") {
            val target = long("targetParentId")
            if (target != null && editable(target)?.type != "folder") return@route error(404, "No such folder")
            val moving = ids("itemIds").map { editable(it) ?: return@route error(404, "No such item $it") }
            if (target != null && moving.any { m -> ancestry(item(target)!!).contains(m) }) return@route error(400, "A folder cannot move into itself")
            moving.forEach { touch(it) { parentId = target } }
            json("ok" to true)
        }
        b.route("PATCH", "drive/(\\d+)/(star|pin|notes|icon)") {
            val i = editable(groups[0].toLong()) ?: return@route error(404, "No such item")
            when (groups[1]) {
                "star" -> touch(i) { isStarred = bool("starred") ?: false }
                "pin" -> touch(i) { pin = if (bool("pinned") == true) (items.mapNotNull { it.pin }.maxOrNull() ?: 0.0) + 1 else null }
                "notes" -> touch(i) { notes = str("notes")?.ifBlank { null } }
                else -> touch(i) { icon = str("icon"); color = str("color") }
            }
        }
        b.route("PATCH", "drive/(\\d+)") {
            val i = editable(groups[0].toLong()) ?: return@route error(404, "No such item")
            touch(i) { isPublic = bool("isPublic") ?: isPublic; if (isPublic && shareId == null) shareId = "s" + b.randomHex(6) }
        }
        b.route("DELETE", "drive/(\\d+)") {
            val i = editable(groups[0].toLong())?.takeIf { it.owner == me.id } ?: return@route error(404, "No such item")
            touch(i) { trashed = true }
        }
        b.route("GET", "drive/(\\d+)/share") {
            val i = readable(groups[0].toLong()) ?: return@route error(404, "No such item")
            json(
                "item" to json("id" to i.id, "name" to i.name, "type" to i.type, "share_id" to i.shareId, "is_public" to i.isPublic),
                "permissions" to permissions.filter { it.itemId == i.id }.map { p ->
                    b.accounts.first { it.id == p.userId }.let { json("id" to p.id, "email" to it.email, "role" to p.role, "name" to it.firstName) }
                },
            )
        }
        b.route("POST", "drive/(\\d+)/share") {
            val i = editable(groups[0].toLong()) ?: return@route error(404, "No such item")
            val who = b.account(str("email").orEmpty()) ?: return@route error(404, "No account with that e-mail")
            val role = str("role")?.takeIf { it in setOf("view", "edit") } ?: return@route error(400, "role is view or edit")
            permissions.firstOrNull { it.itemId == i.id && it.userId == who.id }?.let { it.role = role }
                ?: permissions.add(Permission(b.nextId(), i.id, who.id, role))
            json("ok" to true)
        }
        b.route("PATCH", "drive/(\\d+)/share") {
            val i = editable(groups[0].toLong()) ?: return@route error(404, "No such item")
            bool("isPublic")?.let { pub -> touch(i) { isPublic = pub; if (pub && shareId == null) shareId = "s" + b.randomHex(6) } }
            long("permissionId")?.let { id ->
                val p = permissions.firstOrNull { it.id == id && it.itemId == i.id } ?: return@route error(404, "No such share")
                p.role = str("role")?.takeIf { it in setOf("view", "edit") } ?: return@route error(400, "role is view or edit")
            }
            json("ok" to true)
        }
        b.route("DELETE", "drive/(\\d+)/share") {
            val i = editable(groups[0].toLong()) ?: return@route error(404, "No such item")
            if (!permissions.removeIf { it.itemId == i.id && it.id.toString() == query["permissionId"] }) return@route error(404, "No such share")
            json("ok" to true)
        }
        b.route("GET", "drive/shared") { permissions.filter { it.userId == me.id }.mapNotNull { item(it.itemId) }.filter { !it.trashed }.map { dto(it, me.id) }.toJson() }
        b.route("DELETE", "drive/shared") {
            if (!permissions.removeIf { it.userId == me.id && it.itemId == long("itemId") }) return@route error(404, "Not on your shelf")
            json("ok" to true)
        }
        b.route("GET", "drive/access") {
            val i = item(query["itemId"]?.toLongOrNull()) ?: return@route error(404, "No such item")
            access(i, me.id)
        }
        b.route("GET", "drive/prepare-download") {
            val ids = query["ids"].orEmpty().split(',').mapNotNull { it.toLongOrNull() }.ifEmpty { return@route error(400, "ids is required") }
            ids.forEach { readable(it) ?: return@route error(404, "No such item $it") }
            val token = b.randomHex(12).also { downloads[it] = ids }
            json("url" to "${b.origin}/api/drive/download/$token")
        }
        b.route("GET", "drive/download/([0-9a-f]+)", auth = false) {
            val ids = downloads[groups[0]] ?: return@route error(404, "This download has expired")
            val zip = ByteArrayOutputStream()
            ZipOutputStream(zip).use { out ->
                fun add(i: Item, path: String) {
                    if (i.type == "folder") children(i.id).forEach { add(it, "$path${i.name}/") }
                    else { out.putNextEntry(ZipEntry(path + i.name)); out.write(i.content); out.closeEntry() }
                }
                ids.mapNotNull { item(it) }.forEach { add(it, "") }
            }
            Reply(200, zip.toByteArray(), "application/zip")
        }
        b.route("GET", "drive/s/([^/]+)/resolve") {
            val root = items.firstOrNull { it.shareId == groups[0] && it.isPublic } ?: return@route error(404, "This link does not work")
            val r = role(root, me.id) ?: "view"
            json(
                "itemId" to root.id, "name" to root.name, "type" to root.type, "role" to r, "canEdit" to (r in setOf("owner", "edit")),
                "isShared" to (root.owner != me.id), "rootId" to root.id, "rootName" to root.name,
                "ownerEmail" to owner(root).email, "ownerName" to owner(root).firstName,
            )
        }
        b.route("GET", "drive/s/([^/]+)/info", auth = false) {
            val root = items.firstOrNull { it.shareId == groups[0] && it.isPublic && !it.trashed } ?: return@route error(404, "This link does not work")
            val shown = query["item"]?.toLongOrNull()?.let { id -> item(id)?.takeIf { root in ancestry(it) } ?: return@route error(404, "Not in this share") } ?: root
            json("shareId" to root.shareId, "item" to dto(shown), "root" to dto(root), "children" to (if (shown.type == "folder") children(shown.id).map { dto(it) } else emptyList()))
        }
    }
}
