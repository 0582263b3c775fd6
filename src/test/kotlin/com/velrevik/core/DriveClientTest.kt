/*
 * Exercises the drive client against a Stand backend, checking each change through later listings.
 * The first test builds a folder tree with one file, sets metadata, and then moves, trashes,
 * restores and purges folders before downloading a zip. The second shares a folder with another
 * account and changes and removes that access. It then checks public link lookups with and without
 * the owner sharing publicly.
 */
package com.velrevik.core

import com.velrevik.core.network.ApiException
import com.velrevik.core.network.DriveAccess
import com.velrevik.core.network.DriveApi
import com.velrevik.core.network.access
import com.velrevik.core.network.fetchShare
import com.velrevik.core.network.removeFromShelf
import com.velrevik.core.network.resolveShare
import com.velrevik.core.network.sharedWithMe
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Every drive call, each seen in later listings. */
class DriveClientTest {
    private val stand = Stand()

    @After fun close() = stand.close()

    @Test
    fun folderLifecycleStarsPinsTrashAndMoves() = runBlocking {
        val ada = stand.signUp("ada@example.com")
        val drive = DriveApi(stand.client(ada))
        val docs = drive.createFolder("Docs", null)
        val old = drive.createFolder("Old", docs)
        // Adds the file straight on the backend into Docs. "hello drive" is 11 bytes, which is the
        // storage figure checked later.
        stand.backend.drive.addFile(stand.backend.account("ada@example.com")!!, "notes.txt", "hello drive".toByteArray(), docs)
        // The root lists only Docs, because Old and the file were both created inside it.
        assertEquals(listOf("Docs"), drive.list(null).map { it.name })
        assertEquals(setOf("Old", "notes.txt"), drive.list(docs).map { it.name }.toSet())

        drive.rename(old, "Archive")
        drive.setStar(old, true)
        drive.setPin(docs, true)
        drive.setNotes(docs, "Keep")
        drive.setFolderStyle(docs, "book", "#336699")
        assertEquals(listOf("Archive"), drive.starred().map { it.name })
        assertEquals(listOf(docs), drive.pins().map { it.id })
        drive.list(null).single().let { assertEquals(Triple("Keep", "book", "#336699"), Triple(it.notes, it.icon, it.color)); assertTrue(it.isPinned) }
        // The lowercase query "arch" finds the renamed folder "Archive".
        assertEquals(listOf("Archive"), drive.search("arch").map { it.name })
        assertTrue(drive.recents().isNotEmpty())

        // A null target moves the folder to the root, next to Docs.
        drive.move(listOf(old), null)
        assertEquals(setOf("Docs", "Archive"), drive.list(null).map { it.name }.toSet())
        // Moving a folder into itself is rejected.
        assertThrows(ApiException::class.java) { runBlocking { drive.move(listOf(docs), docs) } }
        // Deleting puts the folder in trash, and restoring takes it back out.
        drive.delete(old)
        assertEquals(listOf("Archive"), drive.trash().map { it.name })
        drive.restore(listOf(old))
        assertTrue(drive.trash().isEmpty())
        // The folder is trashed again before the permanent delete, after which only Docs remains.
        drive.delete(old)
        drive.deleteForever(listOf(old))
        assertEquals(listOf("Docs"), drive.list(null).map { it.name })
        // Used storage is 11, the bytes of the one file added above.
        assertEquals(11L, drive.storage().used)

        // The prepared download is fetched with a client without a session. Its zip entries are
        // named under the folder, as in "Docs/notes.txt".
        val zip = ZipInputStream(stand.client(null).get(drive.prepareDownload(listOf(docs))).readRawBytes().inputStream())
        assertEquals("Docs/notes.txt", zip.nextEntry!!.name)
        // Listing without a session fails with an exception whose isUnauthorized is true.
        assertTrue(assertThrows(ApiException::class.java) { runBlocking { DriveApi(stand.client(null)).list(null) } }.isUnauthorized)
    }

    @Test
    fun sharingWithPeopleAndByLink() = runBlocking {
        val ada = stand.signUp("ada@example.com")
        val bob = stand.signUp("bob@example.com", first = "Bob")
        val drive = DriveApi(stand.client(ada))
        val bobs = DriveApi(stand.client(bob))
        val team = drive.createFolder("Team", null)
        val plans = drive.createFolder("Plans", team)

        drive.shareAdd(team, "bob@example.com", "view")
        val permission = drive.shareInfo(team).permissions.single()
        assertEquals("bob@example.com" to "view", permission.email to permission.role)
        assertEquals(listOf("Team"), bobs.sharedWithMe().map { it.name })
        // Access to the subfolder Plans follows the share on Team: the role is view, the root is
        // Team and the owner is ada, with no edit right.
        bobs.access(plans).let { assertEquals(listOf("view", "Team", "ada@example.com"), listOf(it.role, it.rootName, it.ownerEmail)); assertFalse(it.canEdit) }
        // A viewer cannot create folders inside the shared folder.
        assertThrows(ApiException::class.java) { runBlocking { bobs.createFolder("Nope", team) } }
        // The role is changed by permission id, after which Bob can edit and create inside Team.
        drive.shareUpdate(team, JsonObject(mapOf("permissionId" to JsonPrimitive(permission.id), "role" to JsonPrimitive("edit"))))
        assertTrue(bobs.access(plans).canEdit)
        bobs.createFolder("From Bob", team)
        assertEquals(DriveAccess.OWN, drive.access(null))
        // An account the folder was never shared with gets UNKNOWN access.
        assertEquals(DriveAccess.UNKNOWN, DriveApi(stand.client(stand.signUp("eve@example.com"))).access(team))
        // Removing the folder from Bob's shelf empties his shared list; the share is then re-added
        // and removed by id on the owner's side.
        bobs.removeFromShelf(team)
        assertTrue(bobs.sharedWithMe().isEmpty())
        drive.shareAdd(team, "bob@example.com", "view")
        drive.shareRemove(team, drive.shareInfo(team).permissions.single().id)
        assertTrue(drive.shareInfo(team).permissions.isEmpty())

        // An unknown share id gives null rather than throwing.
        assertNull(fetchShare("s-none"))
        drive.setPublic(team, true)
        val shareId = drive.shareInfo(team).item.share_id!!
        // The public view of Team lists its children, including the folder Bob created.
        fetchShare(shareId)!!.let { assertEquals("Team" to setOf("Plans", "From Bob"), it.item.name to it.children.map { c -> c.name }.toSet()) }
        assertEquals("Plans", fetchShare(shareId, plans)!!.item.name)
        // Resolving the link with Bob's token returns the view role, the shared flag and the
        // owner's first name.
        resolveShare(shareId, bob.token)!!.let { assertEquals(listOf("view", "true", "Ada"), listOf(it.role, it.isShared.toString(), it.ownerName)) }
        drive.setPublic(team, false)
        // Once public sharing is off, resolving the same share id gives null.
        assertNull(resolveShare(shareId, bob.token))
    }
}
