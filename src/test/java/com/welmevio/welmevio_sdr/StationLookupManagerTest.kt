/*
 * Robolectric tests of the StationLookupManager object. They check that profiles saved to its JSON
 * station db are found again after a simulated restart, that photos downloaded from a
 * MockWebServer join the cached entry, and how callsigns are cut out of text. restart() clears the
 * RAM caches, the db JSON, the selection and the private appContext before calling init again.
 * diskEntry reads the db file directly, so assertions see what was written rather than the
 * in-memory copy.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationLookupManagerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** A new process: the object forgets its context and everything it held in RAM, then starts. */
    private fun restart() {
        // Only appContext is private here; the remaining state is reachable and reset directly.
        StationLookupManager::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        StationLookupManager.ramCache.clear()
        StationLookupManager.bitmapCache.clear()
        StationLookupManager.dbJson = JSONObject()
        StationLookupManager.selectedStation.value = null
        StationLookupManager.init(ctx)
    }

    /**
     * Null when the file does not exist yet or holds no entry for that call.
     */
    private fun diskEntry(call: String): JSONObject? =
        StationLookupManager.getDbFile().takeIf { it.exists() }?.let { JSONObject(it.readText()).optJSONObject(call) }

    @Test
    fun aProfileCachedInStationDbIsFoundAgainAfterRestart() {
        restart()
        // Any file at the photo path will do; only its absolute path is stored in the profile.
        val photo = StationLookupManager.getLocalPhotoFile("F4ABC").apply { writeBytes(ByteArray(600)) }
        StationLookupManager.saveStationToDisk("F4ABC", "Jean", "Paris", "France", "JN18EU", photo.absolutePath)
        waitFor { diskEntry("F4ABC") != null }

        restart()
        // A locator read from the cache shows that init has loaded the db file after the restart.
        waitFor { StationLookupManager.getCachedLocator("F4ABC") == "JN18EU" }
        // The callsign is cut out of the spoken text, and the card is filled from the cached
        // entry, already finished loading.
        StationLookupManager.openIdCard("CQ DE F4ABC K")

        val st = StationLookupManager.selectedStation.value!!
        assertEquals("F4ABC", st.callsign)
        assertEquals("Jean", st.name)
        assertEquals("Paris", st.city)
        assertEquals("France", st.country)
        assertEquals(photo.absolutePath, st.photoUrl)
        assertFalse(st.isLoading)
        assertTrue(StationLookupManager.isPopupVisible.value)
    }

    @Test
    fun aDownloadedPhotoJoinsTheCachedEntryAndAMissingPhotoStopsTheSpinner() {
        restart()
        // Saved without a photo path, so the download has something to merge into.
        StationLookupManager.saveStationToDisk("F4ABC", "Jean", "Paris", "France", "JN18EU", "")
        waitFor { diskEntry("F4ABC") != null }
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(2000) { it.toByte() })))
            server.enqueue(MockResponse().setBody("tiny"))

            // The card is preset as loading; downloadPhoto has to clear that flag whatever the
            // outcome.
            StationLookupManager.selectedStation.value = StationProfile("F4ABC", name = "Jean", isLoading = true)
            StationLookupManager.downloadPhoto("F4ABC", server.url("/f/f4abc/photo.jpg").toString())
            waitFor { StationLookupManager.selectedStation.value?.isLoading == false }
            val file = StationLookupManager.getLocalPhotoFile("F4ABC")
            // The whole body is saved, and both the card and the db entry point at the local file.
            assertEquals(2000L, file.length())
            assertEquals(file.absolutePath, StationLookupManager.selectedStation.value!!.photoUrl)
            val entry = diskEntry("F4ABC")!!
            assertEquals(file.absolutePath, entry.getString("photo"))
            // Adding the photo keeps the other fields of the stored entry.
            assertEquals("Paris", entry.getString("city"))

            // A body of 500 bytes or less is no photo: nothing is kept and the card stops waiting.
            StationLookupManager.selectedStation.value = StationProfile("K1ABC", isLoading = true)
            StationLookupManager.downloadPhoto("K1ABC", server.url("/k/k1abc/photo.jpg").toString())
            waitFor { StationLookupManager.selectedStation.value?.isLoading == false }
            assertFalse(StationLookupManager.getLocalPhotoFile("K1ABC").exists())
        }
        // No photo URL at all.
        StationLookupManager.selectedStation.value = StationProfile("G4ABC", isLoading = true)
        // An empty URL must also end the loading state rather than leave the spinner running.
        StationLookupManager.downloadPhoto("G4ABC", "")
        waitFor { StationLookupManager.selectedStation.value?.isLoading == false }
    }

    @Test
    fun callsignsAreCutOutOfPortableFormsAndSpokenText() {
        // Portable prefixes and suffixes are stripped and the result upper-cased; a word with no
        // callsign shape, or a bare number, gives an empty string.
        assertEquals("G4ABC", StationLookupManager.extractCleanCallsign("f/g4abc"))
        assertEquals("G4ABC", StationLookupManager.extractCleanCallsign("G4ABC/P"))
        assertEquals("F4ABC", StationLookupManager.extractCleanCallsign("CQ CQ DE F4ABC K"))
        assertEquals("", StationLookupManager.extractCleanCallsign("RECEIVING"))
        assertEquals("", StationLookupManager.extractCleanCallsign("7110"))
    }
}
