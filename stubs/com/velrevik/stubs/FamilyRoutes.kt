/*
 * STAND-IN (part of Backend): family sharing — one owner, members and e-mail invitations.
 */
package com.velrevik.stubs

import com.velrevik.stubs.Backend.Companion.error
import com.velrevik.stubs.Backend.Companion.json

class FamilyRoutes(private val b: Backend, private val accounts: AccountRoutes) {
    private val families get() = accounts.families

    private fun owner(a: Backend.Account) = json("email" to a.email, "name" to listOfNotNull(a.firstName, a.lastName).joinToString(" "))
    private fun byId(id: Int) = b.accounts.first { it.id == id }
    private fun familyOf(id: Int) = families.firstOrNull { it.owner == id || id in it.members }

    fun install() {
        b.route("GET", "auth/family") {
            val f = familyOf(me.id)
            val invites = families.flatMap { fam -> fam.invites.filterValues { it.equals(me.email, true) }.keys.map { json("id" to it, "owner" to owner(byId(fam.owner))) } }
            json(
                "family" to f?.let { fam ->
                    json(
                        "id" to fam.id, "isOwner" to (fam.owner == me.id), "owner" to owner(byId(fam.owner)),
                        "members" to fam.members.map { byId(it) }.map { json("user_id" to it.id, "email" to it.email, "name" to it.firstName, "role" to "member") },
                        "invites" to fam.invites.map { (id, email) -> json("id" to id, "email" to email) },
                    )
                },
                "eligible" to (f == null), "myInvites" to invites,
            )
        }
        b.route("POST", "auth/family/([a-z-]+)") {
            val mine = familyOf(me.id)
            val owned = mine?.takeIf { it.owner == me.id }
            when (groups[0]) {
                "create" -> if (mine != null) return@route error(409, "Already in a family") else families += AccountRoutes.Family(b.nextId(), me.id)
                "invite" -> (owned ?: return@route error(403, "Only the owner invites")).invites["inv${b.nextId()}"] = str("email") ?: return@route error(400, "email is required")
                "cancel-invite" -> if ((owned ?: return@route error(403, "Only the owner cancels")).invites.remove(str("id")) == null) return@route error(404, "No such invite")
                "accept", "decline" -> {
                    val fam = families.firstOrNull { it.invites[str("id")]?.equals(me.email, true) == true } ?: return@route error(404, "No such invite")
                    if (groups[0] == "accept" && mine != null) return@route error(409, "Already in a family")
                    fam.invites.remove(str("id"))
                    if (groups[0] == "accept") fam.members += me.id
                }
                "remove" -> if ((owned ?: return@route error(403, "Only the owner removes")).members.remove(long("userId")?.toInt()).not()) return@route error(404, "Not a member")
                "leave" -> when {
                    mine == null -> return@route error(404, "Not in a family")
                    mine.owner == me.id -> families -= mine
                    else -> mine.members -= me.id
                }
                else -> return@route error(404, "Unknown action")
            }
            json("ok" to true)
        }
    }
}
