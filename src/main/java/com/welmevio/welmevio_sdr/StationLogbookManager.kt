/*
 * Keeps a station logbook in memory as a StateFlow, saves it as a JSON file in app storage, and
 * exports it as ADIF through the Android share sheet. init stores the application context and
 * starts an asynchronous load on an IO scope. quickLogStation and deleteEntry change logEntries
 * first and then queue a save. Load and save run under one lock, and a save asked for before
 * loading ends is held back and run once the load finishes, so the file is not overwritten before
 * its contents have been merged.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.content.Intent
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object StationLogbookManager {
    private const val FILE_NAME = "station_logbook.json"

    /**
     * Stays null until init runs. The file location and the toast depend on it.
     */
    private var appContext: Context? = null
    /**
     * SupervisorJob keeps one failed load or save from cancelling the scope's other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Makes load and save run one at a time, so a write never overlaps a read of the same file.
     */
    private val logLock = Any()
    /**
     * Becomes true after the load attempt, whether or not the file parsed. Until then saves are
     * deferred.
     */
    private var isLoaded = false
    private var saveSkipped = false

    /**
     * Ordered newest first: quickLogStation prepends, and the load sorts by timestampMs in
     * descending order.
     */
    val logEntries = MutableStateFlow<List<LogEntry>>(emptyList())
    val isLogbookOpen = MutableStateFlow(false)

    fun init(context: Context) {
        // Only the first call counts. Later contexts are ignored, and the load runs
        // asynchronously, so logEntries holds only entries added since init until it finishes.
        if (appContext != null) return
        appContext = context.applicationContext
        loadFromDisk()
    }

    private fun getFile(): File {
        return File(appContext?.filesDir, FILE_NAME)
    }

    // ── Persistence ─────────────────────────────────────────────────────

    private fun loadFromDisk() {
        scope.launch {
            synchronized(logLock) {
                runCatching {
                    val file = getFile()
                    // Missing or practically empty file ("[]"): keep the current list
                    if (!file.exists() || file.length() <= 2) return@runCatching
                    val content = file.readText()
                    val array = JSONArray(content)
                    val list = mutableListOf<LogEntry>()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        list.add(
                            LogEntry(
                                id = obj.optString("id", UUID.randomUUID().toString()),
                                callsign = obj.optString("callsign", ""),
                                date = obj.optString("date", ""),
                                timeUtc = obj.optString("timeUtc", ""),
                                freqKhz = obj.optDouble("freqKhz", 7110.0),
                                mode = obj.optString("mode", "SSB"),
                                rstSent = obj.optString("rstSent", "59"),
                                rstRcvd = obj.optString("rstRcvd", "59"),
                                name = obj.optString("name", ""),
                                qth = obj.optString("qth", ""),
                                locator = obj.optString("locator", ""),
                                flag = obj.optString("flag", "🌐"),
                                notes = obj.optString("notes", ""),
                                timestampMs = obj.optLong("timestampMs", System.currentTimeMillis())
                            )
                        )
                    }
                    // The file's entries come first, then in-memory entries whose id is not in the
                    // file, all sorted newest first. For example, file A at ts 100 and in-memory B
                    // at ts 200 give [B, A].
                    logEntries.update { current -> (list + current.filter { c -> list.none { it.id == c.id } }).sortedByDescending { it.timestampMs } }
                }.onFailure {
                    // A file that fails to parse is kept aside as a backup before later saves
                    // write the file again.
                    getFile().renameTo(File(appContext?.filesDir, "$FILE_NAME.bak"))
                }
                // Set even after a parse failure, so later saves can write a new file.
                isLoaded = true
                // Runs the deferred save, which writes the merged list, in-memory entries
                // included.
                if (saveSkipped) saveToDisk()
            }
        }
    }

    private fun saveToDisk() {
        scope.launch {
            synchronized(logLock) {
                // Skipping here loses nothing, because the save run after loading writes whatever
                // logEntries holds at that time.
                if (!isLoaded) {
                    saveSkipped = true
                    return@launch
                }
                runCatching {
                    val array = JSONArray()
                    logEntries.value.forEach { e ->
                        val obj = JSONObject().apply {
                            put("id", e.id)
                            put("callsign", e.callsign)
                            put("date", e.date)
                            put("timeUtc", e.timeUtc)
                            put("freqKhz", e.freqKhz)
                            put("mode", e.mode)
                            put("rstSent", e.rstSent)
                            put("rstRcvd", e.rstRcvd)
                            put("name", e.name)
                            put("qth", e.qth)
                            put("locator", e.locator)
                            put("flag", e.flag)
                            put("notes", e.notes)
                            put("timestampMs", e.timestampMs)
                        }
                        array.put(obj)
                    }
                    // Rewrites the whole list on each save. Write errors are caught by runCatching
                    // and dropped.
                    getFile().writeText(array.toString())
                }
            }
        }
    }

    // ── API ─────────────────────────────────────────────────────────────

    fun quickLogStation(callsign: String, freqKhz: Double, mode: String, name: String = "", city: String = "", locator: String = "", notes: String = "") {
        val call = StationLookupManager.extractCleanCallsign(callsign)
        // A callsign that cleans to an empty string logs nothing, shows no toast and triggers no
        // save.
        if (call.isEmpty()) return

        // Date and time are formatted in UTC, for example "2024-01-31" and "14:05", and the time
        // gets a trailing "Z".
        val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val sdfTime = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = Date()

        val flag = CallsignResolver.resolveFlag(call)

        val entry = LogEntry(
            callsign = call,
            date = sdfDate.format(now),
            timeUtc = sdfTime.format(now) + "Z",
            freqKhz = Math.round(freqKhz * 100.0) / 100.0,
            mode = mode.uppercase(Locale.ROOT),
            flag = flag,
            name = name,
            qth = city,
            locator = locator,
            notes = notes
        )

        // Prepending keeps the newest entry first, the same order the load's sort produces.
        logEntries.update { current -> current.toMutableList().apply { add(0, entry) } }
        saveToDisk()

        // The toast is shown only when init has stored a context.
        appContext?.let { ctx ->
            val msg = ctx.getString(R.string.logbook_toast_logged, call, entry.freqKhz, entry.mode)
            Toast.makeText(ctx, "📝 $msg", Toast.LENGTH_SHORT).show()
        }
    }

    fun deleteEntry(id: String) {
        logEntries.update { current -> current.filterNot { it.id == id } }
        saveToDisk()
    }

    /**
     * Each field is written as <TAG:length>value, where length is the value's character count.
     * Each record ends with <EOR>.
     */
    fun exportAdif(context: Context) {
        val sb = StringBuilder()
        sb.append("ADIF Export - WelmeVio SDR Pro\n")
        sb.append("<EOH>\n")

        logEntries.value.forEach { e ->
            val dClean = e.date.replace("-", "")
            // "14:05Z" becomes "1405", the HHMM form used for TIME_ON.
            val tClean = e.timeUtc.replace(":", "").replace("Z", "").take(4)
            // Converts kHz to MHz with six decimals: 7110.46 gives "7.110460", written as
            // <FREQ:8>7.110460.
            val freqMhz = String.format(Locale.US, "%.6f", e.freqKhz / 1000.0)

            sb.append("<CALL:${e.callsign.length}>${e.callsign} ")
            sb.append("<QSO_DATE:${dClean.length}>${dClean} ")
            sb.append("<TIME_ON:${tClean.length}>${tClean} ")
            sb.append("<FREQ:${freqMhz.length}>$freqMhz ")
            sb.append("<MODE:${e.mode.length}>${e.mode} ")
            // Empty optional fields are left out instead of being written with length zero.
            if (e.rstSent.isNotEmpty()) sb.append("<RST_SENT:${e.rstSent.length}>${e.rstSent} ")
            if (e.rstRcvd.isNotEmpty()) sb.append("<RST_RCVD:${e.rstRcvd.length}>${e.rstRcvd} ")
            if (e.name.isNotEmpty()) sb.append("<NAME:${e.name.length}>${e.name} ")
            if (e.qth.isNotEmpty()) sb.append("<QTH:${e.qth.length}>${e.qth} ")
            if (e.locator.isNotEmpty()) sb.append("<GRIDSQUARE:${e.locator.length}>${e.locator} ")
            if (e.notes.isNotEmpty()) sb.append("<COMMENT:${e.notes.length}>${e.notes} ")
            sb.append("<EOR>\n")
        }

        // APRE LA FINESTRA DI CONDIVISIONE DI ANDROID
        runCatching {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "WelmeVio ADIF Logbook")
                putExtra(Intent.EXTRA_TEXT, sb.toString())
            }
            // If the chooser cannot be started, runCatching drops the error and nothing is shown
            // to the user.
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.logbook_export_chooser)))
        }
    }
}
