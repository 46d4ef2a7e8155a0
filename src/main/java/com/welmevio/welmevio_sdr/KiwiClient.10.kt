package com.welmevio.welmevio_sdr

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class KiwiClient {

    /**
     * Each request allows 6 s to connect and 8 s to read, and a failed primary adds the fallback's
     * own timeouts.
     */
    private val restClient = OkHttpClient.Builder()
        .connectTimeout(6L, TimeUnit.SECONDS)
        .readTimeout(8L, TimeUnit.SECONDS)
        .build()
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope for later fetches.
     */
    private val clientScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val dxSpots = MutableStateFlow<List<DxSpot>>(emptyList())
    val isDxLoading = MutableStateFlow(false)

    fun fetchDxCluster(forceRefresh: Boolean) {
        // A fetch already in flight blocks a plain call, but forceRefresh starts a second one
        // alongside it, and both write to the same flows.
        if (isDxLoading.value && !forceRefresh) return

        isDxLoading.value = true

        clientScope.launch {
            val nowMs = System.currentTimeMillis()
            // Spots older than one hour before the fetch started are dropped by both sources.
            val oneHourCutoffMs = nowMs - (60L * 60L * 1000L)

            val list = mutableListOf<DxSpot>()
            var success = false

            // ==========================================================
            // ATTEMPT 1: dxc.jo30.de (Primary)
            // ==========================================================
            try {
                // The timestamp query value makes each URL unique, which works together with the
                // no-cache headers to avoid a stale cached list.
                val jo30Url = "https://dxc.jo30.de/dxcache/spots?_=$nowMs"
                val req = Request.Builder()
                    .url(jo30Url)
                    .header("User-Agent", "Mozilla/5.0")
                    .header("Cache-Control", "no-cache, no-store, must-revalidate")
                    .header("Pragma", "no-cache")
                    .build()

                restClient.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        // A missing body parses as an empty array, so success stays false and the
                        // fallback runs.
                        val bodyStr = resp.body?.string() ?: "[]"
                        val jsonArray = JSONArray(bodyStr)

                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(i)
                            val freq = obj.optDouble("frequency", 0.0)
                            if (freq <= 0.0) continue

                            val isoTs = obj.optString("when", "")
                            val spotTsMs = parseIsoTimestamp(isoTs)

                            if (spotTsMs < oneHourCutoffMs) {
                                continue
                            }

                            // Values above 1,000,000 are divided by 1000, so 14074000.0 becomes
                            // 14074.0, while 14074.0 is kept as is.
                            val formattedFreq = if (freq > 1_000_000.0) freq / 1000.0 else freq

                            var dxCall = obj.optString("spotted", "").uppercase().trim()
                            // Callsigns shorter than three characters are skipped.
                            if (dxCall.length < 3) continue

                            val spotter = obj.optString("spotter", "").uppercase().trim()
                            val info = obj.optString("message", "").trim()

                            val seg = HfBandPlan.findSegment(formattedFreq)
                            // The CW test runs first, so a message naming both CW and FT8 gives
                            // CW. In a ham segment, 14025.0 % 1000 = 25 counts as CW, while 7074.0
                            // gives 74 and does not.
                            val mode = if (info.contains("CW", ignoreCase = true) || (formattedFreq % 1000 < 65 && seg.isAmateur)) {
                                "CW"
                            } else {
                                if (info.contains("FT8", ignoreCase = true) || info.contains("FT4", ignoreCase = true)) "USB"
                                else if (info.contains("AM", ignoreCase = true)) "AM"
                                else if (info.contains("FM", ignoreCase = true)) "FM"
                                else seg.mode
                            }

                            // Rounds to one decimal place, so 14074.04 becomes 14074.0.
                            val alignedFreq = (Math.round(formattedFreq * 10.0) / 10.0)
                            val emojiFlag = CallsignResolver.resolveFlag(dxCall)
                            // New formatters are built per spot, so no SimpleDateFormat is shared
                            // between coroutines. Both use UTC.
                            val utcTimeFormatter = SimpleDateFormat("HH:mm", Locale.US).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                            }
                            val timeStr = utcTimeFormatter.format(Date(spotTsMs)) + "Z"
                            val dateStrFormatter = SimpleDateFormat("dd/MM", Locale.US).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                            }
                            val dateStr = dateStrFormatter.format(Date(spotTsMs))

                            list.add(DxSpot(alignedFreq, dxCall, spotter, emojiFlag, info, timeStr, mode, spotTsMs, dateStr))
                        }
                        // Success needs at least one spot that passed the filters, so a reply
                        // whose spots are all older than an hour still triggers the fallback.
                        if (list.isNotEmpty()) success = true
                    }
                }
            } catch (e: Throwable) {
                // Silent
            }

            // ==========================================================
            // ATTEMPT 2: DXSummit Fallback API (v1)
            // ==========================================================
            if (!success) {
                // If the primary source threw partway through its loop, the spots added before the
                // error stay in the list, and the fallback appends to that same list.
                try {
                    val summitUrl = "https://www.dxsummit.fi/api/v1/spots?limit=100&_=$nowMs"
                    val reqSummit = Request.Builder()
                        .url(summitUrl)
                        .header("User-Agent", "Mozilla/5.0")
                        .header("Cache-Control", "no-cache, no-store, must-revalidate")
                        .header("Pragma", "no-cache")
                        .build()

                    restClient.newCall(reqSummit).execute().use { resp ->
                        if (resp.isSuccessful) {
                            val bodyStr = resp.body?.string() ?: ""
                            var jsonArray: JSONArray

                            // The reply may be a bare array or an object holding "spots". An
                            // object without "spots" gives no spots, and an empty body makes
                            // JSONArray throw, which the catch below absorbs.
                            if (bodyStr.trim().startsWith("{")) {
                                val rootObj = JSONObject(bodyStr)
                                jsonArray = rootObj.optJSONArray("spots") ?: JSONArray()
                            } else {
                                jsonArray = JSONArray(bodyStr)
                            }

                            for (i in 0 until jsonArray.length()) {
                                val obj = jsonArray.getJSONObject(i)
                                val freq = obj.optDouble("frequency", 0.0)
                                if (freq <= 0.0) continue

                                val timeRaw = obj.optString("time", "").trim()
                                val spotTsMs = parseDxSummitTimestamp(timeRaw, nowMs)

                                if (spotTsMs < oneHourCutoffMs) {
                                    continue
                                }

                                val formattedFreq = if (freq > 1_000_000.0) freq / 1000.0 else freq

                                var dxCall = obj.optString("dx_call", "").uppercase().trim()
                                if (dxCall.length < 3) continue

                                val spotter = obj.optString("de_call", "").uppercase().trim()
                                val info = obj.optString("info", "").trim()

                                val utcTimeFormatter = SimpleDateFormat("HH:mm", Locale.US).apply {
                                    timeZone = TimeZone.getTimeZone("UTC")
                                }
                                val timeStr = utcTimeFormatter.format(Date(spotTsMs)) + "Z"
                                val dateStrFormatter = SimpleDateFormat("dd/MM", Locale.US).apply {
                                    timeZone = TimeZone.getTimeZone("UTC")
                                }
                                val dateStr = dateStrFormatter.format(Date(spotTsMs))

                                val seg = HfBandPlan.findSegment(formattedFreq)
                                val mode = if (info.contains("CW", ignoreCase = true) || (formattedFreq % 1000 < 65 && seg.isAmateur)) {
                                    "CW"
                                } else {
                                    if (info.contains("FT8", ignoreCase = true) || info.contains("FT4", ignoreCase = true)) "USB"
                                    else if (info.contains("AM", ignoreCase = true)) "AM"
                                    else if (info.contains("FM", ignoreCase = true)) "FM"
                                    else seg.mode
                                }

                                val alignedFreq = (Math.round(formattedFreq * 10.0) / 10.0)
                                val emojiFlag = CallsignResolver.resolveFlag(dxCall)

                                list.add(DxSpot(alignedFreq, dxCall, spotter, emojiFlag, info, timeStr, mode, spotTsMs, dateStr))
                            }
                            if (list.isNotEmpty()) success = true
                        }
                    }
                } catch (e: Throwable) {
                    // Silent
                }
            }

            // Deduplicate (loop over unique pairs of Freq and Call) and update
            if (list.isNotEmpty()) {
                var dedupedList: List<DxSpot>

                val seen = mutableSetOf<String>()
                // Set.add returns false for a repeat, so only the first spot for each frequency
                // and callsign pair is kept, and primary-source spots come before fallback ones.
                dedupedList = list.filter { seen.add("${it.freqKhz}_${it.dxCall}") }
                dxSpots.value = dedupedList.sortedByDescending { it.timestampMs }

                // Advance the display timestamp to the current UTC time
                // whenever we successfully collect and update the spot list!
                val utcTimeFormatter = SimpleDateFormat("HH:mm", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                // The label shows the time the fetch started, not when it finished.
                val updateTimeStr = utcTimeFormatter.format(Date(nowMs))
                lastDxUpdateLabel.value = "$updateTimeStr UTC"
            }
            
            // Release Lock
            isDxLoading.value = false
        }
    }
}
