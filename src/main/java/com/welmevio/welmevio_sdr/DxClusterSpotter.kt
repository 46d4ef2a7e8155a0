/*
 * Records a user-entered CW spot. It normalizes the input and rejects short DX callsigns. It puts
 * the new DxSpot at the head of the client's spot list right away, then POSTs the same spot to the
 * DXSummit spot API on a background coroutine. Because the local list changes before any network
 * work starts, the spot shows on the waterfall even when the upload fails. The upload result only
 * decides which toast is shown afterwards on the main thread.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object DxClusterSpotter {

    /**
     * SupervisorJob keeps one failed upload from cancelling the scope for later spots, and the IO
     * dispatcher runs the blocking execute call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Six-second connect and read timeouts limit how long a failed upload delays the result toast.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    fun sendSpot(
        context: Context,
        client: KiwiClient,
        spotterCallsign: String,
        dxCallsign: String,
        freqKhz: Double,
        comment: String
    ) {
        val cleanDx = dxCallsign.trim().uppercase()
        // Example: " ab1cd_sdr " becomes "AB1CD", and blank input falls back to "SWL".
        val cleanSpotter = spotterCallsign.trim().uppercase().removeSuffix("_SDR").ifEmpty { "SWL" }
        val cleanComment = comment.trim().ifEmpty { "CW via WelmeVio SDR" }

        // Checked after trimming, so "K1" or blank input is rejected before anything is added to
        // the list or sent.
        if (cleanDx.length < 3) {
            Toast.makeText(context, "⚠️ Invalid or too short DX Callsign", Toast.LENGTH_SHORT).show()
            return
        }

        val now = System.currentTimeMillis()
        val timeFormat = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val dateFormat = SimpleDateFormat("dd/MM", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Rounds to one decimal: 7025.46 becomes 70254.6, rounds to 70255, then becomes 7025.5, so
        // the duplicate key below matches spots on the same tenth of a kHz.
        val freqRounded = Math.round(freqKhz * 10.0) / 10.0
        val flag = CallsignResolver.resolveFlag(cleanDx)

        // Build the newly dropped immediate waterfall spot
        val newSpot = DxSpot(
            freqKhz = freqRounded,
            dxCall = cleanDx,
            spotter = cleanSpotter,
            countryFlag = flag,
            info = cleanComment,
            time = timeFormat.format(Date(now)) + "Z", // Explicitly show UTC Z timezone
            mode = "CW",
            timestampMs = now,
            dateStr = dateFormat.format(Date(now))
        )

        // Instantly update the waterfall spot list
        // Push to the very top, dropping duplicates of the same frequency and callsign
        val updatedList = (listOf(newSpot) + client.dxSpots.value).distinctBy { "${it.freqKhz}_${it.dxCall}" }
        // distinctBy keeps the first match, so the new spot replaces any older entry with the same
        // frequency and callsign.
        client.dxSpots.value = updatedList

        scope.launch {
            var globalSuccess = false

            // Upload to the global DX Cluster (DXSummit)
            try {
                val json = JSONObject().apply {
                    put("de_call", cleanSpotter)
                    put("dx_call", cleanDx)
                    // The upload formats the unrounded freqKhz to one decimal rather than using
                    // freqRounded.
                    put("frequency", String.format(Locale.US, "%.1f", freqKhz))
                    put("info", cleanComment)
                }
                val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val req = Request.Builder()
                    .url("http://www.dxsummit.fi/api/v1/spots")
                    .header("User-Agent", "WelmeVio-SDR-Android/3.0")
                    .post(body)
                    .build()

                // use closes the response, and any thrown error, timeouts included, is caught
                // below and leaves globalSuccess false.
                httpClient.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful || resp.code in 200..299) {
                        globalSuccess = true
                    }
                }
            } catch (e: Throwable) {
                // Ignore network failures; the spot stays in the local list
            }

            // Notify the user of the result
            withContext(Dispatchers.Main) {
                // Runs inside withContext(Dispatchers.Main) because the toast is shown from the UI
                // thread rather than the IO thread.
                val msg = if (globalSuccess) {
                    "📡 Spot published to Global DX Cluster: $cleanDx (${String.format(Locale.US, "%.1f", freqKhz)} kHz)!"
                } else {
                    "📡 Spot added to Waterfall & Local Cluster: $cleanDx (${String.format(Locale.US, "%.1f", freqKhz)} kHz)"
                }
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
        }
    }
}
