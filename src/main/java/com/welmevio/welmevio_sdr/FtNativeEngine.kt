package com.welmevio.welmevio_sdr

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object FtNativeEngine {
    private const val TAG = "FT8_NATIVE"

    // Carga la biblioteca nativa del decodificador
    init {
        // A load failure is only logged. decodeNative then throws, and decode turns that into an
        // empty list.
        try {
            System.loadLibrary("welmevio_ft8")
        } catch (e: Throwable) {
            Log.e(TAG, "Error loading libwelmevio_ft8.so : ${e.message}")
        }
    }

    private external fun decodeNative(audioSamples: FloatArray, isFt4: Boolean): Array<String>

    private val NON_CALL_TOKENS = setOf(
        "CQ", "DE", "QRZ", "RRR", "RR73", "73", "DX",
        "TEST", "POTA", "SOTA", "WWFF", "IOTA", "VHF", "UHF", "FD", "UP"
    )

    // Patrón de indicativo: prefijo de 1 a 3 caracteres, un dígito y un sufijo que termina en letra.
    private val VALID_CALLSIGN_REGEX = Regex("^[A-Z0-9]{1,3}[0-9][A-Z0-9]{0,3}[A-Z]$")
    private val GRID_LOCATOR_REGEX = Regex("^[A-R]{2}[0-9]{2}$")
    private val REPORT_REGEX = Regex("^R?[+-][0-9]{2}$")

    /**
     * Extrae solo el indicativo del transmisor real.
     */
    fun extractSenderCallsign(msg: String): String {
        val tokens = msg.uppercase().trim().split(Regex("\\s+"))
        if (tokens.isEmpty()) return ""

        val validCalls = tokens.mapNotNull { rawToken ->
            val token = rawToken.trim('<', '>', '.', ',', '?')
            if (
                token.isEmpty() ||
                token in NON_CALL_TOKENS ||
                REPORT_REGEX.matches(token) ||
                GRID_LOCATOR_REGEX.matches(token)
            ) {
                return@mapNotNull null
            }

            val callParts = token.split("/").filter {
                it.length >= 3 &&
                !GRID_LOCATOR_REGEX.matches(it) &&
                VALID_CALLSIGN_REGEX.matches(it)
            }
            // The whole token is kept, so "EA4ABC/P" stays as it is. A token counts when any of
            // its slash-separated parts is a callsign.
            if (callParts.isEmpty()) null else token
        }

        if (validCalls.isEmpty()) return ""

        // En mensajes que empiezan por CQ, DE o QRZ, el emisor es el primer indicativo.
        // En el resto el formato es DESTINO EMISOR, así que el emisor es el segundo.
        return if (tokens.first() == "CQ" || tokens.first() == "DE" || tokens.first() == "QRZ") {
            validCalls.first()
        } else {
            // "K1ABC EA4XYZ -12" gives EA4XYZ. A lone callsign falls back to itself.
            validCalls.getOrElse(1) { validCalls.first() }
        }
    }

    /**
     * Decodifica el audio con la biblioteca nativa y parsea sus resultados.
     */
    fun decode(
        audioSamples: FloatArray, 
        dialKhz: Double, 
        isFt4: Boolean,
        flagResolver: (String) -> String
    ): List<FtDecodeLine> {
        val rawResults: Array<String> = try {
            decodeNative(audioSamples, isFt4)
        } catch (e: Throwable) {
            Log.e(TAG, "Native decode error: ${e.message}")
            emptyArray()
        }
        if (rawResults.isEmpty()) return emptyList()

        val sdf = SimpleDateFormat("HHmm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis() / 1000
        val sec = (now % 60).toInt()
        // FT4 usa slots de 7.5 segundos; FT8, de 15.
        val slotSec = if (isFt4) ((sec / 7.5).toInt() * 7.5).toInt() else (sec / 15) * 15
        // All lines share the slot that holds the moment decode runs.
        val currentTimeStr = "${sdf.format(Date())}${"%02d".format(Locale.US, slotSec)}"

        // Conserva una sola línea por mensaje: la de mejor SNR.
        val bestDecodesByMessage = LinkedHashMap<String, FtDecodeLine>()

        for (res in rawResults) {
            val parts = res.split("|")
            // Each result is expected as "audioHz|snr|message". Anything after a third "|" is
            // ignored.
            if (parts.size < 3) continue

            // A line without a numeric frequency is dropped. An unreadable SNR becomes 0.
            val xHz = parts[0].toIntOrNull() ?: continue
            val snr = parts[1].toIntOrNull() ?: 0
            val msg = parts[2].trim()
            if (msg.isEmpty()) continue

            // A dial of 14074.0 kHz with 1500 Hz audio gives 14075.5 kHz.
            val freqKhz = dialKhz + (xHz / 1000.0)
            val baseCallsign = extractSenderCallsign(msg)
            val flag = flagResolver(baseCallsign)

            val candidate = FtDecodeLine(
                utcTime = currentTimeStr,
                audioHz = xHz,
                rfFreqKhz = freqKhz,
                snrDb = snr,
                message = msg,
                flag = flag
            )

            val existing = bestDecodesByMessage[msg]
            // On equal SNR, the first decode wins.
            if (existing == null || snr > existing.snrDb) {
                bestDecodesByMessage[msg] = candidate
            }
        }

        // The stable sort keeps first-seen order among lines with the same audioHz.
        return bestDecodesByMessage.values.sortedBy { it.audioHz }
    }
}
