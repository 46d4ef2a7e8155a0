/*
 * Restores a decoded SSTV image in place, held as pixels[y][channel][x] with values clamped to
 * 0..255. Four pixel passes each rewrite that shared array: colour-plane permutation, per-row
 * horizontal shift correction, interpolation over damaged rows and an edge-preserving 3×3
 * smoothing. A separate suspend call shrinks a Bitmap, sends it as a JPEG to the Groq
 * chat-completions endpoint and parses the model's JSON reply into an SstvAiDiagnosis.
 * executeDeepRestoration runs the passes in a fixed order (colour, jitter, rows, smoothing), and
 * an optional diagnosis decides which of the first three take part.
 */
package com.welmevio.welmevio_sdr

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 🛠 Moteur de Restauration d'Images SSTV
 *
 * Ce moteur analyse et restaure physiquement le tableau de pixels RGB d'une image SSTV
 * décodée en RAM, réparant mathématiquement les lignes corrompues, le jitter de synchronisation
 * et les désalignements de couleurs par extrapolation spatiale et filtrage non-linéaire.
 */
object SstvImageRestorationEngine {
    private const val TAG = "SSTV_RESTORATION"

    /**
     * One client is shared by every inspection call, with a 15 s connect timeout and a 25 s read
     * timeout.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Répare les lignes corrompues par interpolation verticale de lignes clean.
     */
    fun repairCorruptedLines(
        pixels: Array<Array<IntArray>>,
        width: Int,
        height: Int,
        chanCount: Int,
        knownCorruptedLines: Set<Int> = emptySet()
    ): Int {
        // Rows supplied by the caller are marked first, and values outside 0 until height never
        // match an index, so they are ignored.
        val corruptedMask = BooleanArray(height) { knownCorruptedLines.contains(it) }
        
        // Détection automatique des ruptures statistiques verticales (si non déjà spécifiées)
        for (y in 1 until height - 1) {
            if (!corruptedMask[y]) {
                var verticalDeviation = 0
                var neighborDifference = 0
                // Every fourth column is sampled, and each average divides by the sample count. At
                // width 320 that is 80 samples.
                val samplePoints = (0 until width step 4)
                for (x in samplePoints) {
                    val top = pixels[y - 1][0][x]
                    val mid = pixels[y][0][x]
                    val bot = pixels[y + 1][0][x]
                    
                    val vExpected = (top + bot) shr 1
                    verticalDeviation += kotlin.math.abs(mid - vExpected)
                    neighborDifference += kotlin.math.abs(top - bot)
                }
                val avgDev = verticalDeviation / samplePoints.count().coerceAtLeast(1)
                val avgNeighborDiff = neighborDifference / samplePoints.count().coerceAtLeast(1)
                
                // Si l'écart avec l'interpolation verticale est brutal, c'est une ligne parasite/poivre et sel/bruit
                if (avgDev > 42 && avgDev > (avgNeighborDiff * 2.2).toInt()) {
                    // A row is flagged when it strays from the mean of its neighbours by more than
                    // 42 and by more than 2.2 times their own gap. With top=100, bot=110 and
                    // mid=200 the deviation is 95 against a gap of 10, so the row is flagged.
                    corruptedMask[y] = true
                }
            }
        }

        var repairedLinesCount = 0
        // Every channel is repaired over the same mask, but only channel 0 adds to the count, so
        // the return value is the number of rows, not rows times channels.
        for (c in 0 until chanCount) {
            var y = 1
            while (y < height - 1) {
                if (corruptedMask[y]) {
                    var start = y
                    var end = y
                    // One pass fills at most four rows. A longer run is handled over several
                    // passes, each starting where the last one ended.
                    while (end < height - 1 && corruptedMask[end] && (end - start < 4)) {
                        end++
                    }
                    // Lignes saines au-dessus et en dessous du bloc de lignes corrompues
                    val topBound = start - 1
                    // The lower anchor is searched past the four-row cap, so interpolation weights
                    // span the whole damaged run. If the run reaches the last row, that row
                    // becomes the anchor.
                    var cleanBelow = end
                    while (cleanBelow < height - 1 && corruptedMask[cleanBelow]) {
                        cleanBelow++
                    }
                    val botBound = min(height - 1, cleanBelow)
                    val timeSteps = (botBound - topBound).toDouble()
                    
                    for (curY in start until end) {
                        // The weights come from the distance to each anchor. With rows 10 and 11
                        // damaged, topBound=9 and botBound=12 give timeSteps=3, so row 10 takes
                        // 1/3 of the lower row and row 11 takes 2/3.
                        val weightBot = (curY - topBound).toDouble() / timeSteps
                        val weightTop = 1.0 - weightBot
                        
                        // Interpolation verticale avec filtrage longitudinal directionnel (edge-aware)
                        val tRow = pixels[topBound][c]
                        val bRow = pixels[botBound][c]
                        val targetRow = pixels[curY][c]
                        
                        for (x in 0 until width) {
                            val diffVert = kotlin.math.abs(tRow[x] - bRow[x])
                            // The two diagonal pairings pair top x−1 with bottom x+1 and the
                            // reverse. Within two columns of either edge they get 999, which is
                            // larger than any difference of 0..255 values, so the vertical pairing
                            // is used there.
                            val diffLeft = if (x > 1 && x < width - 2) {
                                kotlin.math.abs(tRow[x - 1] - bRow[x + 1])
                            } else 999
                            val diffRight = if (x > 1 && x < width - 2) {
                                kotlin.math.abs(tRow[x + 1] - bRow[x - 1])
                            } else 999
                            
                            // The pairing with the smallest difference supplies the value. A tie
                            // falls back to the straight vertical blend.
                            val interpolatedValue = when {
                                diffLeft < diffVert && diffLeft < diffRight -> {
                                    (tRow[x - 1] * weightTop + bRow[x + 1] * weightBot).roundToInt()
                                }
                                diffRight < diffVert && diffRight < diffLeft -> {
                                    (tRow[x + 1] * weightTop + bRow[x - 1] * weightBot).roundToInt()
                                }
                                else -> {
                                    (tRow[x] * weightTop + bRow[x] * weightBot).roundToInt()
                                }
                            }
                            targetRow[x] = interpolatedValue.coerceIn(0, 255)
                        }
                    }
                    if (c == 0) repairedLinesCount += (end - start)
                    // Moving y to end means a block that was cut off resumes with the row just
                    // written as its upper anchor.
                    y = end
                } else {
                    y++
                }
            }
        }
        return repairedLinesCount
    }

    /**
     * Re-aligne le signal pour annuler le jitter d'échantillonnage horizontal (Horizontal Phase Jitter Fix).
     */
    fun realignHorizontalJitter(
        pixels: Array<Array<IntArray>>,
        width: Int,
        height: Int,
        chanCount: Int,
        maxShift: Int = 5
    ) {
        // Row 0 is the fixed reference with shift 0. Every other row stores its accumulated offset
        // from row 0.
        val lineShifts = IntArray(height) { 0 }
        // Estime le décalage de chaque ligne par rapport à la précédente (SAD sur le canal 0)
        for (y in 1 until height) {
            val refLine = pixels[y - 1][0]
            val currLine = pixels[y][0]
            
            var bestShift = 0
            var minSad = Long.MAX_VALUE
            // Each candidate shift is scored by the sum of absolute differences over every second
            // column of the overlap.
            for (shift in -maxShift..maxShift) {
                var sad = 0L
                val start = max(0, -shift)
                val end = min(width, width - shift)
                val count = end - start
                for (x in start until end step 2) {
                    sad += kotlin.math.abs(currLine[x + shift] - refLine[x])
                }
                // The raw sum is scaled by width over the overlap length, so shifts with a shorter
                // overlap are not favoured just for summing fewer columns.
                val normalizedSad = sad * width / count.coerceAtLeast(1)
                if (normalizedSad < minSad) {
                    minSad = normalizedSad
                    bestShift = shift
                }
            }
            // Each offset is measured against the uncorrected row above and accumulated with the
            // offsets of earlier rows. Offsets are all estimated on channel 0 before any row is moved.
            lineShifts[y] = lineShifts[y - 1] + bestShift
        }

        // Applique le décalage correctif à chaque canal de pixels
        val tempLine = IntArray(width)
        for (c in 0 until chanCount) {
            for (y in 1 until height) {
                val s = lineShifts[y]
                if (s == 0) continue
                val targetRow = pixels[y][c]
                // The row is copied first because each output reads another position of the same
                // row, and writing in place would pick up values already moved.
                targetRow.copyInto(tempLine, 0, 0, width) // backup
                for (x in 0 until width) {
                    // Pixel x takes the value at x+s, so s=2 moves the content two columns left.
                    // Reads that fall outside the row repeat the edge pixel.
                    val srcX = (x + s).coerceIn(0, width - 1)
                    targetRow[x] = tempLine[srcX]
                }
            }
        }
    }

    /**
     * Recale les permutations de plans de couleurs RGB selon l'ordre imposé.
     */
    fun fixColorPhasePermutation(
        pixels: Array<Array<IntArray>>,
        width: Int,
        height: Int,
        forcedOrder: String = "NONE"
    ): String {
        // At least three channels are required, and only row 0 is checked.
        if (pixels[0].size < 3) return "NOT_RGB"
        
        if (forcedOrder != "NONE" && forcedOrder != "AUTO" && forcedOrder.isNotBlank()) {
            // Output channel i takes source channel perm[i]. For SWAPPED_BRG, channel 0 gets old
            // 1, 1 gets old 2, 2 gets old 0, and the result is "PERMUTED_120". Unknown names map
            // to identity and report UNCHANGED.
            val perm = when (forcedOrder) {
                "SWAPPED_BRG" -> intArrayOf(1, 2, 0) // Source est BRG -> on inverse
                "SWAPPED_GBR" -> intArrayOf(2, 0, 1) // Source est GBR -> on inverse
                else -> intArrayOf(0, 1, 2)          // Source est RGB ou ordre inconnu
            }
            if (perm[0] == 0 && perm[1] == 1 && perm[2] == 2) return "UNCHANGED"
            
            for (y in 0 until height) {
                // Each plane is copied before writing because a destination plane may be read
                // later as a source for another plane.
                val c0 = pixels[y][0].copyOf()
                val c1 = pixels[y][1].copyOf()
                val c2 = pixels[y][2].copyOf()
                
                val dst0 = when (perm[0]) { 0 -> c0; 1 -> c1; else -> c2 }
                val dst1 = when (perm[1]) { 0 -> c0; 1 -> c1; else -> c2 }
                val dst2 = when (perm[2]) { 0 -> c0; 1 -> c1; else -> c2 }
                
                dst0.copyInto(pixels[y][0], 0, 0, width)
                dst1.copyInto(pixels[y][1], 0, 0, width)
                dst2.copyInto(pixels[y][2], 0, 0, width)
            }
            return "PERMUTED_${perm.joinToString("")}"
        }
        
        return "UNCHANGED"
    }

    /**
     * Applique un filtre bilatéral 2D léger d'epuration pixel par pixel (Edge-Preserving Noise Killer).
     */
    fun applyBilateralDenoising2D(
        pixels: Array<Array<IntArray>>,
        width: Int,
        height: Int,
        chanCount: Int,
        spatialSigma: Double = 1.5,
        intensitySigma: Double = 24.0
    ) {
        // This table gives the Gaussian weight by absolute level difference, using intensitySigma,
        // and spatialSigma plays no part. With sigma 24, a difference of 0 gives 1.0, 24 gives
        // about 0.61 and 72 gives about 0.011.
        val spatialWeight = DoubleArray(256)
        // Pré-calcul LUT du poids d'intensité en fonction de l'écart de niveau
        for (i in 0 until 256) {
            spatialWeight[i] = exp(-(i * i) / (2.0 * intensitySigma * intensitySigma))
        }

        // Every neighbour is read from this copy taken before filtering, so values already
        // smoothed never feed into nearby pixels.
        val sourceSnapshot = Array(chanCount) { c ->
            Array(height) { y -> pixels[y][c].copyOf() }
        }

        for (c in 0 until chanCount) {
            val sTable = sourceSnapshot[c]
            // The outer ring of rows and columns is left as it is, since the 3×3 window would fall
            // outside the image there.
            for (y in 1 until height - 1) {
                val tRow = pixels[y][c]
                for (x in 1 until width - 1) {
                    val centerVal = sTable[y][x]
                    // The centre has a fixed weight of 4 that does not depend on intensity, so a
                    // pixel unlike all its neighbours still keeps most of its value.
                    var weightedSum = centerVal * 4.0
                    var weightSum = 4.0
                    
                    for (dy in -1..1) {
                        for (dx in -1..1) {
                            if (dx == 0 && dy == 0) continue
                            val neighborVal = sTable[y + dy][x + dx]
                            val colorDiff = kotlin.math.abs(neighborVal - centerVal)
                            // Side neighbours scale the intensity weight by 2.0 and corner
                            // neighbours by 1.4. A side neighbour with the same level adds weight
                            // 2.
                            val colorWeight = spatialWeight[min(255, colorDiff)] * (if (dx != 0 && dy != 0) 1.4 else 2.0)
                            weightedSum += neighborVal * colorWeight
                            weightSum += colorWeight
                        }
                    }
                    val filtered = (weightedSum / weightSum).roundToInt().coerceIn(0, 255)
                    tRow[x] = filtered
                }
            }
        }
    }

    /**
     * Envoie un JPEG compressé au LLM Groq pour détecter les anomalies visuelles posées en JSON.
     */
    suspend fun inspectImageWithGroq(
        bitmap: Bitmap,
        apiKey: String
    ): SstvAiDiagnosis = withContext(Dispatchers.IO) {
        // A key without the gsk_ prefix returns at once with a diagnosis that only has its summary
        // set, and no request is made.
        val cleanKey = apiKey.trim()
        if (!cleanKey.startsWith("gsk_")) {
            return@withContext SstvAiDiagnosis(subjectSummary = "Clé Groq manquante")
        }
        
        try {
            // 1. Redimensionner pour le Vision (réduire la latence réseau)
            val maxDim = 640f
            // The image is scaled so its longer side is at most 640 pixels and is never enlarged.
            // A 1280×960 image gives scale 0.5, which yields 640×480.
            val scale = min(maxDim / bitmap.width.coerceAtLeast(1), min(maxDim / bitmap.height.coerceAtLeast(1), 1f))
            val scaledBmp = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt(),
                    (bitmap.height * scale).toInt(),
                    true
                )
            } else bitmap
            
            val baos = ByteArrayOutputStream()
            // The JPEG at quality 75 is Base64-encoded without line breaks and sent inline as a
            // data URL inside the image_url part.
            scaledBmp.compress(Bitmap.CompressFormat.JPEG, 75, baos)
            val base64Img = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            val dataUrl = "data:image/jpeg;base64,$base64Img"

            // 2. Construire le payload Groq de vision
            val payload = JSONObject().apply {
                // A low temperature and a 450-token cap keep the reply short and close to the
                // single JSON object the prompt asks for.
                put("model", "qwen/qwen3.8-27b")
                put("temperature", 0.1)
                put("max_tokens", 450)
                
                val msgs = JSONArray().apply {
                    put(JSONObject().apply {
                        put("role", "user")
                        
                        val contentArr = JSONArray().apply {
                            put(JSONObject().apply {
                                put("type", "text")
                                put("text", """
                                        Tu es un expert mondial en décodage et restauration d'images radioamateurs SSTV (Slow-Scan Television).
                                        Analyse cette image SSTV décodée et réponds STRICTEMENT avec un objet JSON compact (sans texte avant ni après) suivant cette structure exacte :
                                        {
                                        "callsign": "Indicatif principal visible ou vide (ex: F9ZZZ, DL1XYZ)",
                                        "rst": "Rapport de signal RSV si présent (ex: 595, 599) ou vide",
                                        "subject": "Description du sujet visuel en 1 sentence courte",
                                        "corrupted_lines": [liste des numéros de lignes horizontales rayées par un crash radio, échelle 0 à 256, ou vide []],
                                        "color_anomaly": "NONE" ou "SWAPPED_GBR" ou "SWAPPED_BRG",
                                        "jitter_detected": true ou false
                                }
                                """.trimIndent())
                            })
                            put(JSONObject().apply {
                                put("type", "image_url")
                                put("image_url", JSONObject().apply {
                                    put("url", dataUrl)
                                })
                            })
                        }
                        put("content", contentArr)
                    })
                }
                put("messages", msgs)
            }

            val reqBody: RequestBody = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url("https://api.groq.com/openai/v1/chat/completions")
                .header("Authorization", "Bearer $cleanKey")
                .post(reqBody)
                .build()

            // The call runs on the IO dispatcher and blocks until it finishes, and use closes the
            // response whatever happens.
            httpClient.newCall(request).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                // A non-success status skips parsing and reaches the failure diagnosis at the end.
                if (resp.isSuccessful) {
                    val root = JSONObject(body)
                    val rawContent = root.optJSONArray("choices")?.optJSONObject(0)
                        ?.optJSONObject("message")?.optString("content", "") ?: ""
                    
                    // Nettoyage du JSON : retire les blocs <think> et extrait l'objet {...}
                    var cleanJson = rawContent.replace(Regex("<think>[\\s\\S]*?</think>", RegexOption.IGNORE_CASE), "").trim()
                    // After any think block is removed, the text from the first opening brace to
                    // the last closing brace is kept, which drops prose or code fences around the
                    // object.
                    if (cleanJson.contains("{")) {
                        cleanJson = cleanJson.substring(cleanJson.indexOf('{'), cleanJson.lastIndexOf('}') + 1)
                    }
                    
                    // Malformed JSON, a missing closing brace or a non-integer line entry throws
                    // here and is caught below.
                    val dataObj = JSONObject(cleanJson)
                    val arrayLines = dataObj.optJSONArray("corrupted_lines") ?: JSONArray()
                    val parsedLines = ArrayList<Int>()
                    for (i in 0 until arrayLines.length()) {
                        parsedLines.add(arrayLines.getInt(i))
                    }
                    
                    return@withContext SstvAiDiagnosis(
                        callsign = dataObj.optString("callsign", ""),
                        reportRsv = dataObj.optString("rst", ""),
                        subjectSummary = dataObj.optString("subject", ""),
                        corruptedLines = parsedLines,
                        colorAnomaly = dataObj.optString("color_anomaly", "NONE"),
                        jitterDetected = dataObj.optBoolean("jitter_detected", false),
                        rawJson = cleanJson
                    )
                }
            }
        } catch (e: Throwable) {
            // Every Throwable, network or parsing, is only logged. The function then returns the
            // failure diagnosis and never throws.
            Log.e(TAG, "Erreur inspection Groq: ${e.message}")
        }
        
        SstvAiDiagnosis(subjectSummary = "Échec inspection IA")
    }

    /**
     * Exécute la restauration physique de la matrice RGB en appliquant et combinant toutes les méthodes.
     */
    fun executeDeepRestoration(
        pixels: Array<Array<IntArray>>,
        width: Int,
        height: Int,
        chanCount: Int,
        diagnosis: SstvAiDiagnosis? = null
    ): String {
        // The order matters. Channels are put right first, so the later passes, which estimate
        // shifts and damage on channel 0, work on the correct plane.
        val actionsTaken = ArrayList<String>()
        
        // 1. Recalage couleurs si anomalie détectée
        val colorAnomalyTarget = diagnosis?.colorAnomaly ?: "NONE"
        // Only these two anomaly names lead to a permutation. NONE and any other value leave the
        // channels as they are.
        if (colorAnomalyTarget == "SWAPPED_GBR" || colorAnomalyTarget == "SWAPPED_BRG") {
            val fixStatus = fixColorPhasePermutation(pixels, width, height, colorAnomalyTarget)
            if (fixStatus.startsWith("PERMUTED")) {
                actionsTaken.add("Couleurs recalées ($fixStatus)")
            }
        }
        
        // 2. Corriger le jitter horizontal si détecté, ou systématiquement sans diagnostic
        if (diagnosis?.jitterDetected == true || diagnosis == null) {
            // The jitter pass runs when no diagnosis is given or when the diagnosis reports
            // jitter, and it searches a shift range of −4..4.
            realignHorizontalJitter(pixels, width, height, chanCount, maxShift = 4)
            actionsTaken.add("Jitter horizontal aligné")
        }
        
        // 3. Restaurer les lignes corrompues
        val targetCorruptedLines = diagnosis?.corruptedLines?.flatMap { line ->
            val first = line * height / 256
            val last = max(first, (line + 1) * height / 256 - 1)
            (first..last).toList()
        }?.toSet() ?: emptySet()
        // This pass always runs, because automatic detection works even with an empty set.
        val repairedCount = repairCorruptedLines(pixels, width, height, chanCount, targetCorruptedLines)
        if (repairedCount > 0) {
            actionsTaken.add("$repairedCount lignes parasites restaurées")
        }
        
        // 4. Ultra lissage Bilatéral final
        applyBilateralDenoising2D(pixels, width, height, chanCount, spatialSigma = 1.5, intensitySigma = 24.0)
        // Smoothing always runs last, so it also evens out seams left by line interpolation.
        actionsTaken.add("Filtre bilatéral 2D appliqué")
        
        // The summary lists the actions in the order they ran, joined by bullets, and always ends
        // with the filter entry.
        return actionsTaken.joinToString(" • ")
    }
}
