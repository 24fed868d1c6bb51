/*
 * Tests CloudProjectRepository and CloudLibraryRepository against StubServer. Separate
 * repositories, each with its own temp cache directory, act as separate devices sharing one
 * signed-in session. For projects, it covers saves and refreshes across devices, a stale save that
 * raises CloudConflict and keeps a draft, a cache file that fails once and is read again, and
 * deletion. For libraries, four kinds are saved and read back, a stale revision raises
 * LibraryConflict, and validateLibrary rejects a zero-width stock. The expired flag, set by each
 * repository's expiry callback, must stay false.
 */
package com.belsania.android.data.cloud

import com.belsania.android.StandIn
import com.belsania.android.account.AccountApi
import com.belsania.android.data.codec
import com.belsania.android.data.model.Panel
import com.belsania.android.settings.ProjectDefaults
import com.belsania.android.settings.cloudItems
import com.belsania.android.data.model.Project
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    /**
     * One session per test instance, shared by every repository built below.
     */
    private val session = StandIn.signIn()
    private var expired = false
    /**
     * The default argument creates a new directory on each call; passing directory explicitly lets
     * two repositories share one cache.
     */
    private fun projects(directory: java.io.File = Files.createTempDirectory("projects").toFile()) =
        CloudProjectRepository(CloudProjectApi(AccountApi("https://api.example")), directory, { session }, { expired = true })
    private fun libraries() = CloudLibraryRepository(
        CloudLibrariesApi(AccountApi("https://api.cloud-library.example")),
        Files.createTempDirectory("libraries").toFile(), { session }, { expired = true })

    @Test
    fun projectsSyncBetweenDevicesWithConflicts(): Unit = runBlocking {
        val directory = Files.createTempDirectory("projects").toFile()
        val phone = projects(directory)
        val tablet = projects()
        phone.save(Project(name = "衣柜"))
        val created = phone.observeProjects().value.single()
        // The first save of a new project gives cloud revision 1.
        assertEquals(1L, created.cloudRevision)
        tablet.refresh()
        val remote = tablet.get(created.id)!!
        tablet.save(remote.edited(name = "书柜"))
        phone.refresh()
        assertEquals("书柜", phone.get(created.id)!!.name)
        // A new repository over phone's directory reads the refreshed name from the cache, without
        // calling refresh.
        assertEquals("书柜", projects(directory).get(created.id)!!.name)
        tablet.save(tablet.get(created.id)!!.edited(note = "新"))
        // phone's copy predates tablet's note edit, so its save is stale and is kept as a draft.
        assertThrows(CloudConflict::class.java) { runBlocking { phone.save(phone.get(created.id)!!.edited(note = "旧")) } }
        assertTrue(phone.hasDraft(created.id))
        // A cache file that fails to read once is read again on the next call, not replaced.
        val file = java.io.File(directory, "${session.userId}.json")
        val stored = file.readText()
        file.writeText("{")
        val restarted = projects(directory)
        // The corrupt file makes the read throw. After the file is restored, the same repository
        // reads successfully, so the failure is not cached.
        assertThrows(SerializationException::class.java) { runBlocking { restarted.get(created.id) } }
        file.writeText(stored)
        assertEquals("书柜", restarted.get(created.id)!!.name)
        tablet.deleteMany(listOf(created.id))
        val third = projects()
        third.refresh()
        // A third device refreshing after the delete sees no projects.
        assertTrue(third.observeProjects().value.isEmpty())
        assertFalse(expired)
    }

    @Test
    fun librariesSaveEachKindAndRefuseStaleOrBadItems(): Unit = runBlocking {
        val phone = libraries()
        val tablet = libraries()
        val items = mapOf(
            "materials" to JsonArray(listOf(JsonPrimitive("多层板"))),
            "edges" to JsonArray(listOf(JsonPrimitive("PVC 1mm"))),
            "stocks" to JsonArray(listOf(codec.encodeToJsonElement(Panel.serializer(), Panel(width = "2440", height = "1220")))),
            "project-defaults" to ProjectDefaults().cloudItems(),
        )
        for ((kind, value) in items) {
            phone.refresh(kind)
            // Revision 0 is used for the first save of each kind; tablet must then read back
            // identical items.
            phone.save(kind, 0, value)
            tablet.refresh(kind)
            assertEquals(value, tablet.cached().getValue(kind).items)
        }
        // tablet saves materials at revision 1, moving it to 2, which makes phone's save at 1
        // stale.
        tablet.save("materials", 1, JsonArray(listOf(JsonPrimitive("颗粒板"))))
        assertThrows(LibraryConflict::class.java) { runBlocking { phone.save("materials", 1, JsonArray(listOf(JsonPrimitive("密度板")))) } }
        // After the conflict, phone's cache has been updated to revision 2.
        assertEquals(2L, phone.cached().getValue("materials").revision)
        val bad = JsonArray(listOf(codec.encodeToJsonElement(Panel.serializer(), Panel(width = "0", height = "1220"))))
        // A stock panel with width "0" fails validation with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { validateLibrary(LibraryDocument("stocks", 0, bad)) }
    }
}
