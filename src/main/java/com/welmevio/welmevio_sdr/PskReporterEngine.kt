/*
 * Collects radio spots from three sources into one keyed map: local FT8/FT4 decodes, local CW
 * skimmer stations and a PSK Reporter XML query. It then publishes a filtered, newest-first list
 * through state flows. Each ingest path turns a Maidenhead locator into coordinates, computes
 * great-circle distance and a band label, and stores a PskSpot under a key, so a later report with
 * the same key replaces the earlier one. Reports without a usable locator are dropped, and every
 * writer ends by calling emitFilteredSpots. The map is a ConcurrentHashMap, so the IO-dispatcher
 * fetch and the local ingest calls can write to it from different threads.
 */
package com.welmevio.welmevio_sdr

import android.util.Log

import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

// ─────────────────────────────────────────────────────────────────────────────
// ENGINE : PSK REPORTER (DEXTERNE + LOCALE FT8)
// ─────────────────────────────────────────────────────────────────────────────

object PskReporterEngine {

    private const val TAG = "PSK_REPORTER"

    /**
     * Replaced as a whole by emitFilteredSpots and cleared by clear; it holds only the filtered
     * view, not every stored spot.
     */
    val spots           = MutableStateFlow<List<PskSpot>>(emptyList())
    val isLoading        = MutableStateFlow(false)
    val statusText       = MutableStateFlow("Ready")
    val selectedModeFilter = MutableStateFlow("ALL")
    /**
     * Serves both as the query look-back and as the maximum spot age. Setting it alone triggers no
     * re-emit here, so the new window takes effect on the next ingest, fetch or setFilter.
     */
    val selectedTimeWindowMin = MutableStateFlow(30) // Fenêtre temporelle en minutes

    // Position de l'utilisateur par défaut
    var myLat = 44.8378
    /**
     * Own position: the receiver for local spots, the origin of their distances, and the fallback
     * receiver coordinates for remote reports that lack a usable locator.
     */
    var myLon = -0.5792
    var myGrid = "IN94"
    var myCallsign = "N0CALL"

    /**
     * A fetch fails after 8 s without a connection or 10 s without data; the error is then caught
     * and shown as a network error.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // Mémoire tampon locale pour fusionner les trames locales FT8 et les paquets d'internet
    private val spotMemory = ConcurrentHashMap<String, PskSpot>()

    // ── RÉSOLUTION GEOGRAPHIQUE MAIDENHEAD -> LAT/LON ──
    fun gridToLatLon(grid: String): Pair<Double, Double>? {
        // Uppercasing accepts lowercase locators. Only letter/digit shape is checked, not the A–R
        // field range.
        val g = grid.trim().uppercase()
        if (g.length < 4) return null
        if (!(g[0].isLetter() && g[1].isLetter() && g[2].isDigit() && g[3].isDigit())) return null
        var lon = (g[0] - 'A') * 20.0 - 180.0
        var lat = (g[1] - 'A') * 10.0 - 90.0
        lon += g[2].digitToInt() * 2.0
        lat += g[3].digitToInt() * 1.0
        // A valid subsquare narrows the result to the centre of a 1/12° by 1/24° cell. Otherwise,
        // including when the fifth and sixth characters are not letters, the 2° by 1° square
        // centre is used.
        if (g.length >= 6 && g[4].isLetter() && g[5].isLetter()) {
            // Centre du sous-carré
            lon += (g[4] - 'A' + 0.5) * (2.0 / 24.0)
            lat += (g[5] - 'A' + 0.5) * (1.0 / 24.0)
        } else {
            // Centre du carré
            lon += 1.0
            lat += 0.5
        }
        return Pair(lat, lon)
    }

    /**
     * Haversine on a sphere of radius 6371 km, rounded to whole kilometres; identical points give
     * 0.
     */
    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        val R = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.pow(Math.sin(dLat / 2), 2.0) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.pow(Math.sin(dLon / 2), 2.0)
        return (R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))).roundToInt()
    }

    /**
     * Ranges are inclusive at both edges. Anything outside them is labelled by truncated kHz, e.g.
     * 7400.9 gives "7400k".
     */
    fun freqToBandLabel(freqKhz: Double): String = when {
        freqKhz in 1800.0..2000.0 -> "160m"
        freqKhz in 3500.0..4000.0 -> "80m"
        freqKhz in 5350.0..5370.0 -> "60m"
        freqKhz in 7000.0..7300.0 -> "40m"
        freqKhz in 10100.0..10150.0 -> "30m"
        freqKhz in 14000.0..14350.0 -> "20m"
        freqKhz in 18068.0..18168.0 -> "17m"
        freqKhz in 21000.0..21450.0 -> "15m"
        freqKhz in 24890.0..24990.0 -> "12m"
        freqKhz in 28000.0..29700.0 -> "10m"
        freqKhz in 50000.0..54000.0 -> "6m"
        freqKhz in 144000.0..148000.0 -> "2m"
        else -> "${freqKhz.toInt()}k"
    }

    // ── INGESTION LOCALE DU DÉCODEUR FT8 NATIF ──
    fun ingestLocalFtDecode(ft: FtDecodeLine, isFt4: Boolean) {
        val call = FtNativeEngine.extractSenderCallsign(ft.message)
        // Callsigns shorter than three characters are ignored and nothing is emitted.
        if (call.length < 3) return

        val upper = ft.message.uppercase()
        val tokens = upper.trim().split(Regex("\\s+"))
        // "RR73" has to be excluded because it matches the locator pattern (two A–R letters and
        // two digits). Without a locator token in the message, the cached locator for the callsign
        // is tried.
        var grid = tokens.firstOrNull { it != "RR73" && it.matches(Regex("^[A-R]{2}\\d{2}([A-X]{2})?$")) } ?: ""
        if (grid.isEmpty()) grid = StationLookupManager.getCachedLocator(call)
        
        val coords = gridToLatLon(grid) ?: return // On ignore si on n'a toujours pas de locator
        val dist = haversineKm(myLat, myLon, coords.first, coords.second)
        val modeStr = if (isFt4) "FT4" else "FT8"
        val band = freqToBandLabel(ft.rfFreqKhz)

        // Time is the first four characters of the decode time. timestampMs is not passed, so the
        // PskSpot default decides how emitFilteredSpots ages this spot.
        val spot = PskSpot(
            timeUtc = ft.utcTime.take(4),
            senderCall = call,
            senderFlag = CallsignResolver.resolveFlag(call),
            senderGrid = grid,
            senderLat = coords.first,
            senderLon = coords.second,
            receiverCall = myCallsign,
            receiverGrid = myGrid,
            receiverLat = myLat,
            receiverLon = myLon,
            freqKhz = ft.rfFreqKhz,
            bandLabel = band,
            mode = modeStr,
            snrDb = ft.snrDb,
            distanceKm = dist
        )
        
        // One entry per callsign and mode, so a station's newest FT8 decode replaces its previous
        // one but coexists with its FT4 entry.
        val key = "${call}_${modeStr}"
        spotMemory[key] = spot
        emitFilteredSpots()
    }

    // ── INGESTION LOCALE DU SKIMMER CW ──
    fun ingestLocalCwDecode(st: SkimmerStation) {
        val call = st.callsign.trim().uppercase()
        if (call.length < 3) return
        
        // CW decodes carry no locator, so only the cache can place the station; uncached stations
        // are dropped.
        val grid = StationLookupManager.getCachedLocator(call)
        val coords = gridToLatLon(grid) ?: return
        val dist = haversineKm(myLat, myLon, coords.first, coords.second)
        val band = freqToBandLabel(st.rfFreqKhz)

        val spot = PskSpot(
            timeUtc = SimpleDateFormat("HHmm", java.util.Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
            senderCall = call,
            senderFlag = CallsignResolver.resolveFlag(call),
            senderGrid = grid,
            senderLat = coords.first,
            senderLon = coords.second,
            receiverCall = myCallsign,
            receiverGrid = myGrid,
            receiverLat = myLat,
            receiverLon = myLon,
            freqKhz = st.rfFreqKhz,
            bandLabel = band,
            mode = "CW",
            snrDb = st.snrDb,
            distanceKm = dist
        )
        
        spotMemory["${call}_CW"] = spot
        emitFilteredSpots()
    }

    // ── FETCH RÉEL XML LIVE PSK REPORTER ──
    suspend fun fetchPskReporterLive(bandKhz: Double) = withContext(Dispatchers.IO) {
        isLoading.value = true
        statusText.value = "Connecting to retrieve.pskreporter.info..."
        try {
            // For example 30 minutes gives 1800, sent as flowStartSeconds=-1800. bandKhz is not
            // sent; band selection happens client-side in parsePskReporterXml.
            val timeWindowSec = selectedTimeWindowMin.value * 60

            // Spots des dernières minutes selon la fenêtre temporelle choisie
            val url = "https://retrieve.pskreporter.info/query?flowStartSeconds=-${timeWindowSec}&rronly=1&noactive=1"

            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "WelmeVio-SDR-Pro/1.0 (Android)")
                .build()

            httpClient.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val xmlStr = resp.body?.string() ?: ""
                    parsePskReporterXml(xmlStr, bandKhz)
                } else {
                    // A failed HTTP status leaves stored spots untouched and only updates the
                    // status text.
                    statusText.value = "HTTP ${resp.code} Error on PSK Reporter"
                }
            }
        } catch (e: Throwable) {
            statusText.value = "Network error : ${e.message}"
            Log.e(TAG, "Error fetch PSK Reporter : ${e.message}")
        } finally {
            // Runs on success and failure alike, so the loading flag is always reset and the list
            // is re-emitted with whatever the map holds.
            isLoading.value = false
            emitFilteredSpots()
        }
    }

    private fun parsePskReporterXml(xml: String, targetDialKhz: Double) {
        try {
            val parser: XmlPullParser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setInput(StringReader(xml))

            var eventType = parser.eventType
            var totalLoaded = 0
            // Missing flowStartSeconds attributes fall back to this moment, which makes such
            // reports look brand new.
            val now = System.currentTimeMillis()

            // Tolérance de réception de la fréquence pour inclure les bandes annexes de la plage VFO (± 50 kHz)
            val dialMinKhz = targetDialKhz - 50.0
            val dialMaxKhz = targetDialKhz + 50.0

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.name == "receptionReport") {
                        val sCall = parser.getAttributeValue(null, "senderCallsign") ?: ""
                        val sGrid = parser.getAttributeValue(null, "senderLocator") ?: ""
                        val rCall = parser.getAttributeValue(null, "receiverCallsign") ?: ""
                        val rGrid = parser.getAttributeValue(null, "receiverLocator") ?: ""
                        val freqHz = parser.getAttributeValue(null, "frequency")?.toLongOrNull() ?: 0L
                        val mode = parser.getAttributeValue(null, "mode")?.uppercase() ?: "FT8"
                        // Missing attributes get defaults: mode FT8, SNR −15 dB, frequency 0.
                        val snr = parser.getAttributeValue(null, "sNR")?.toIntOrNull() ?: -15
                        val flowStart = parser.getAttributeValue(null, "flowStartSeconds")?.toLongOrNull() ?: (now / 1000L)

                        val freqKhz = freqHz / 1000.0

                        // Contrôle strict des conditions de sélection
                        val isTargetMode = mode.contains("FT8") || mode.contains("FT4") || mode.contains("CW")
                        // The second test covers the first, so a report passes when it lies
                        // strictly within 250 kHz of the dial. For dial 14074, 14300 passes and
                        // 14330 fails.
                        val isInViewport = (freqKhz in dialMinKhz..dialMaxKhz) || (Math.abs(freqKhz - targetDialKhz) < 250.0)

                        if (isTargetMode && isInViewport && sCall.length >= 3 && sGrid.length >= 4) {
                            val coordsSender = gridToLatLon(sGrid)
                            // A receiver locator under four characters, or one that fails to
                            // parse, falls back to own coordinates.
                            val coordsReceiver = if (rGrid.length >= 4) gridToLatLon(rGrid) else Pair(myLat, myLon)

                            if (coordsSender != null) {
                                val rLat = coordsReceiver?.first ?: myLat
                                val rLon = coordsReceiver?.second ?: myLon
                                // Distance is from the reporting receiver to the sender, not from
                                // own position.
                                val dist = haversineKm(rLat, rLon, coordsSender.first, coordsSender.second)
                                // FT4 is tested before CW and everything else becomes FT8,
                                // matching the substring test in isTargetMode.
                                val cleanMode = when {
                                    mode.contains("FT4") -> "FT4"
                                    mode.contains("CW") -> "CW"
                                    else -> "FT8"
                                }

                                val spot = PskSpot(
                                    timeUtc = SimpleDateFormat("HH:mm", java.util.Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(flowStart * 1000L)),
                                    senderCall = sCall.uppercase(),
                                    senderFlag = CallsignResolver.resolveFlag(sCall),
                                    senderGrid = sGrid.uppercase().take(6),
                                    senderLat = coordsSender.first,
                                    senderLon = coordsSender.second,
                                    receiverCall = rCall.uppercase().ifEmpty { myCallsign },
                                    receiverGrid = rGrid.uppercase().take(6).ifEmpty { myGrid },
                                    receiverLat = rLat,
                                    receiverLon = rLon,
                                    freqKhz = freqKhz,
                                    bandLabel = freqToBandLabel(freqKhz),
                                    mode = cleanMode,
                                    snrDb = snr,
                                    distanceKm = dist,
                                    timestampMs = flowStart * 1000L
                                )

                                // The key includes the receiver, so one sender heard by several
                                // receivers keeps one entry per receiver and mode.
                                spotMemory["${sCall}_${rCall}_${cleanMode}"] = spot
                                // Counts accepted reports, including ones that overwrite an
                                // earlier entry with the same key.
                                totalLoaded++
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
            statusText.value = "$totalLoaded spots loaded from PSK Reporter"
        } catch (e: Throwable) {
            // Spots stored before the failure remain in the map and are still emitted by the
            // caller's finally block.
            statusText.value = "XML parse error : ${e.message}"
            Log.e(TAG, "Error parse XML PSK Reporter : ${e.message}")
        }
    }

    private fun emitFilteredSpots() {
        val now = System.currentTimeMillis()
        // For example a 30-minute window gives 1,800,000 ms.
        val maxAgeMs = selectedTimeWindowMin.value * 60 * 1000L
        val mode = selectedModeFilter.value

        // Expired spots are only hidden, not removed from the map, so widening the window can
        // bring them back.
        val allValues = spotMemory.values.filter { now - it.timestampMs <= maxAgeMs }
        
        val filtered = allValues.filter { spot ->
            mode == "ALL" || spot.mode == mode
        }.sortedByDescending { it.timestampMs }

        spots.value = filtered
    }

    fun setFilter(mode: String) {
        selectedModeFilter.value = mode
        emitFilteredSpots()
    }

    /**
     * Filters and the time window are left as they are; only stored and published spots are
     * dropped.
     */
    fun clear() {
        spotMemory.clear()
        spots.value = emptyList()
        statusText.value = "Cleared"
    }
}
