// DX cluster stand-in: one spot store served as the two web feeds the app reads and fed by the
// spot upload it makes, written from KiwiClient's DX feed and DxClusterSpotter.
//   GET  https://dxc.jo30.de/dxcache/spots            [{frequency (kHz), when (ISO UTC), spotted, spotter, message}]
//   GET  https://www.dxsummit.fi/api/v1/spots?limit=N  [{id, frequency, time ("yyyy-MM-dd HH:mm:ss" UTC), dx_call, de_call, info}]
//   POST http://www.dxsummit.fi/api/v1/spots           {de_call, dx_call, frequency ("7025.0" kHz), info}
// Both feeds list the spots of the last hour, newest first. An upload is checked like a cluster
// checks a spot (calls, a frequency in kHz) and a repeat of the same DX within 1 kHz and 10
// minutes is refused (409); an accepted spot is 201 and shows in both feeds at once.
// The store starts with stubs/dxcluster/spots.txt (minutes ago | kHz | DX | spotter | comment).
package dxcluster

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import standins.StandInServer

class DxClusterStandIn : StandInServer(listOf("dxc.jo30.de", "www.dxsummit.fi"), plainHttp = true) {
    data class Spot(val id: Int, val freqKhz: Double, val dxCall: String, val deCall: String, val info: String, val timeMs: Long)

    val spots = CopyOnWriteArrayList<Spot>()

    init {
        val now = System.currentTimeMillis()
        dataLines("dxcluster/spots.txt").forEach { line ->
            val f = line.split('|').map { it.trim() }
            add(f[1].toDouble(), f[2], f[3], f[4], now - f[0].toLong() * 60_000L)
        }
    }

    @Synchronized
    fun add(freqKhz: Double, dxCall: String, deCall: String, info: String, timeMs: Long = System.currentTimeMillis()): Spot =
        Spot(spots.size + 1, freqKhz, dxCall.uppercase(), deCall.uppercase(), info, timeMs).also { spots += it }

    private fun recent(): List<Spot> {
        val cutoff = System.currentTimeMillis() - 3_600_000L
        return spots.filter { it.timeMs >= cutoff }.sortedByDescending { it.timeMs }
    }

    private fun format(pattern: String, ms: Long) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        return when {
            request.method == "GET" && path == "/dxcache/spots" && request.host() == "dxc.jo30.de" ->
                json(JSONArray(recent().map {
                    JSONObject().put("frequency", it.freqKhz).put("when", format("yyyy-MM-dd'T'HH:mm:ss'Z'", it.timeMs))
                        .put("spotted", it.dxCall).put("spotter", it.deCall).put("message", it.info)
                }).toString())
            request.method == "GET" && path == "/api/v1/spots" && request.host() == "www.dxsummit.fi" -> {
                val limit = request.query("limit")?.toIntOrNull()?.coerceIn(1, 500) ?: 100
                json(JSONArray(recent().take(limit).map {
                    JSONObject().put("id", it.id).put("frequency", it.freqKhz).put("time", format("yyyy-MM-dd HH:mm:ss", it.timeMs))
                        .put("dx_call", it.dxCall).put("de_call", it.deCall).put("info", it.info)
                }).toString())
            }
            request.method == "POST" && path == "/api/v1/spots" && request.host() == "www.dxsummit.fi" -> upload(request.body.readUtf8())
            else -> text(404, "Not Found", "text/plain")
        }
    }

    private fun upload(body: String): MockResponse {
        val obj = try { JSONObject(body) } catch (e: Exception) { return json("""{"error":"invalid JSON"}""", 400) }
        val callRegex = Regex("[A-Z0-9/]{3,15}")
        val dx = obj.optString("dx_call").trim().uppercase()
        val de = obj.optString("de_call").trim().uppercase()
        val freq = obj.optString("frequency").trim().toDoubleOrNull()
        if (!callRegex.matches(dx) || !callRegex.matches(de) || freq == null || freq < 100.0 || freq > 300_000_000.0) {
            return json("""{"error":"de_call, dx_call and frequency (kHz) are required"}""", 400)
        }
        synchronized(this) {
            val now = System.currentTimeMillis()
            if (spots.any { it.dxCall == dx && Math.abs(it.freqKhz - freq) < 1.0 && now - it.timeMs < 600_000L }) {
                return json("""{"error":"duplicate spot"}""", 409)
            }
            val spot = add(freq, dx, de, obj.optString("info").trim().take(60), now)
            return json(JSONObject().put("id", spot.id).put("dx_call", dx).put("de_call", de).put("frequency", freq).toString(), 201)
        }
    }

    private fun json(body: String, code: Int = 200) = text(code, body, "application/json")
}
