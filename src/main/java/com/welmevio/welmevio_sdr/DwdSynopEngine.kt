/*
 * Turns 50-baud RTTY audio into weather entries: PCM goes to a preconfigured RttyEngine, and the
 * decoded text is read back and parsed line by line. feedPcm drives everything; it tracks how far
 * the text has grown through lastParsedLen and re-parses a window of at most 900 characters. Each
 * complete line takes two paths: its five-character groups are repaired from letter-shift Baudot
 * and decoded as WMO SYNOP, while the raw text is checked for marine area names and bulletin
 * keywords. Results are prepended to two StateFlows, capped at 50 reports and 25 bulletins.
 * Because overlapping windows re-read old lines, each insert is skipped when an equal entry
 * already exists.
 */
package com.welmevio.welmevio_sdr

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * sampleRate is used only to construct the RttyEngine; every other stage works on decoded text.
 */
class DwdSynopEngine(sampleRate: Int = 12000) {

    // 50 baud, 450 Hz shift RTTY demodulator on fixed tones
    val rtty = RttyEngine(sampleRate).apply {
        // Auto-baud is disabled below, so the rate stays fixed at 50; the two tones set last are
        // 2225 - 1775 = 450 Hz apart, matching shiftHz.
        baudRate.value = 50f
        shiftHz.value = 450
        isReverse.value = true
        usosEnabled.value = false
        autoBaudEnabled = false
        setTones(1775.0, 2225.0)
    }

    /**
     * Newest first and capped at 50. It holds both SYNOP-decoded stations and coastal plain-text
     * entries, which are told apart only by their field contents.
     */
    val synopReports = MutableStateFlow<List<SynopReport>>(emptyList())

    /**
     * Whitespace-collapsed bulletin lines, newest first, capped at 25 and kept free of exact
     * duplicates.
     */
    val formattedBulletins = MutableStateFlow<List<String>>(emptyList())

    // Length of the decoded text at the time of the last parse
    private var lastParsedLen = 0

    /**
     * Parsing is throttled: audio is always forwarded, but the text is re-read only after it has
     * grown by 16 or more characters since the last parse.
     */
    fun feedPcm(pcm: ShortArray) {
        rtty.feedPcm(pcm)
        // The full decoded text is read on each call, and its length is the only signal of new
        // data.
        val recentText = rtty.liveDecodedText.value
        // Decoded text was cleared or shortened
        if (recentText.length < lastParsedLen) {
            // After a reset, the whole current text counts as new, so a parse follows as soon as
            // it reaches 16 characters.
            lastParsedLen = 0
        }
        // Reparse the tail once at least 16 new characters have arrived
        if (recentText.length - lastParsedLen >= 16) {
            // Recorded before parsing, so the next parse waits for another 16 characters even when
            // this one finds nothing. Example: length 1000 with lastParsedLen 980 gives 20 >= 16,
            // and characters 100..999 are parsed.
            lastParsedLen = recentText.length
            // Lines inside this window can be parsed again on later calls, which is why each
            // consumer below checks for duplicates before inserting.
            val tail = recentText.takeLast(900)
            // When the window starts inside a line, that partial line is skipped.
            parseIncomingStream(if (recentText.length > 900) tail.dropWhile { it != '\n' && it != '\r' } else tail)
        }
    }

    // --- 🛑 Baudot (ITA-2) figure repair ---
    // Without correct FIGS/LTRS shift tracking, figures arrive as their letter-shift
    // counterparts (P=0, Q=1, W=2 ... O=9). This maps them back to digits.
    private fun repairBaudotNumericToken(token: String): String? {
        // Trailing or leading punctuation such as '=' is removed first, so "12345=" is treated as
        // the group 12345.
        val clean = token.trim('.', ',', '=', ':')
        // SYNOP groups are exactly five characters, so any other length is rejected outright.
        if (clean.length != 5) return null

        // Each character becomes a digit: digits and '/' are kept, and mapped letters are
        // translated. Example: TYYQW becomes 56612, and PQ/RT becomes 01/45.
        val repaired = StringBuilder()
        for (ch in clean) {
            if (ch.isDigit()) {
                repaired.append(ch)
            } else if (ch == '/') {
                repaired.append('/')
            } else if (BAUDOT_LETTER_TO_DIGIT.containsKey(ch)) {
                repaired.append(BAUDOT_LETTER_TO_DIGIT[ch]!!)
            } else {
                // A single unmappable character (for example 'A') rejects the whole token, so
                // plain-text words rarely survive.
                return null // Not a digit, slash or mappable letter
            }
        }

        // Every character appended above is a digit or '/', so the returned string always has
        // exactly five characters.
        val res = repaired.toString()
        // Strict SYNOP validator: exactly 5 chars, digits or '/'
        if (res.count { it.isDigit() || it == '/' } == 5) {
            // Ensure at least 3 digits to filter out random alphanumeric artifacts
            val digitCount = res.count { it.isDigit() }
            // Example: PP/// becomes 00/// with only two digits and is rejected, while 1//23 has
            // three digits and is kept.
            if (digitCount >= 3) {
                return res
            }
        }
        return null
    }

    private fun parseIncomingStream(full: String) {
        // Unifying CR and LF lets either line ending split the text; a CRLF pair leaves an empty
        // line that the length check drops.
        val cleanLine = full.replace("\r", "\n")
        // The text after the last line break is still arriving; it is read once its line ends.
        val lines = cleanLine.split("\n").dropLast(1)
        
        // Each complete line is tried as SYNOP, as a coastal report and as a bulletin
        // independently, so one line can feed more than one output.
        for (line in lines) {
            val trimmed = line.trim().uppercase()
            // Lines under 12 characters are skipped by all three consumers, not only by the SYNOP
            // decoder.
            if (trimmed.length < 12) continue

            // Splitting on runs of whitespace tolerates multiple spaces and tabs between groups.
            val rawWords = trimmed.split(Regex("\\s+")).filter { it.isNotBlank() }
            val candidateWords = mutableListOf<String>()
            // Only leading AAXX/BBXX words are dropped; once any other word has been kept, later
            // AAXX or BBXX words pass through as candidates.
            var skippedHeader = false

            // --- Skip leading AAXX / BBXX SYNOP headers ---
            for (w in rawWords) {
                if (skippedHeader) {
                    candidateWords.add(w)
                } else if (w == "AAXX" || w == "BBXX") {
                    continue
                } else {
                    candidateWords.add(w)
                    skippedHeader = true
                }
            }

            // Repair & translate raw Baudot letters (e.g. TYYQW -> 56612)
            val cleanWords = candidateWords.mapNotNull { if (it.trim('.', ',', '=', ':') == "333") "333" else repairBaudotNumericToken(it) }.toMutableList()
            // Drop a leading date/time group when a station number follows it
            if (cleanWords.size >= 4) {
                // Example: "AAXX 12061 10015 ..." leaves 12061 first; it ends in 1 and is followed
                // by 10015, so it is removed and 10015 becomes the station group.
                if (cleanWords[0].endsWith("1") || cleanWords[0].endsWith("4")) {
                    // The follower counts as a station if it is in the table or merely starts with
                    // "10" or "0", so unlisted stations with those prefixes also trigger the
                    // removal.
                    if (WMO_STATIONS.containsKey(cleanWords[1]) || cleanWords[1].startsWith("10") || cleanWords[1].startsWith("0")) {
                        cleanWords.removeAt(0)
                    }
                }
            }

            // Station, iihVV and Nddff make three groups, the minimum the decoder reads by
            // position.
            if (cleanWords.size >= 3) {
                // The unrepaired words are passed too, so the station name can quote the first
                // original token (used for ships).
                decodeWmoSynopLine(cleanWords, candidateWords)
            }

            // --- DWD coastal plain-text bulletins & forecasts ---
            parseDwdPlainTextWeatherLine(trimmed)
            
            // Bulletins archive
            if (trimmed.contains("GALE") || trimmed.contains("WARNING") || trimmed.contains("FORECAST") || 
                trimmed.contains("SYNOPSIS") || trimmed.contains("STURM") || trimmed.contains("BFT") || 
                trimmed.contains("HPA") || trimmed.contains("GERMAN BIGHT") || trimmed.contains("DOGGER")) {
                
                // Collapsing whitespace makes the stored text comparable across re-parses that
                // differ only in spacing.
                val cleanTxt = trimmed.replace(Regex("\\s+"), " ").trim()
                // The contains check is what keeps overlapping windows from archiving the same
                // bulletin again.
                if (cleanTxt.length >= 20 && !formattedBulletins.value.contains(cleanTxt)) {
                    // New lines go to the front, and take(25) drops the oldest.
                    formattedBulletins.value = (listOf(cleanTxt) + formattedBulletins.value).take(25)
                }
            }
        }
    }

    // --- ⚓ Coastal / offshore plain-text parser (marine areas such as the German Bight) ---
    private fun parseDwdPlainTextWeatherLine(trimmed: String) {
        // Matching is by substring in list order: the first listed name found wins, and a name
        // embedded in a longer word also matches.
        val matchedArea = DWD_TEXT_AREAS.firstOrNull { trimmed.contains(it) } ?: return
        
        // Scan the line for barometer pressure (900 - 1099 hPa), wind direction and force
        // (e.g. "NW 7"), or temperature values (e.g. "12.4C" or "12.4 DEG").
        val pressMatch = Regex("\\b(9\\d{2}|10\\d{2})(?:\\.\\d)?\\b").find(trimmed)?.value
        // One to three compass letters followed by one or two digits, with optional space.
        // Example: "NW 7" gives direction NW and force 7, and "SW10" also matches.
        val bftMatch = Regex("\\b([NSEW]{1,3})\\s*(\\d{1,2})\\b").find(trimmed)
        // Example: "-3.5C" or "12 DEG" yields the signed number without the unit.
        val tempMatch = Regex("([+-]?\\d{1,2}(?:\\.\\d)?)\\s*(?:C|DEG)\\b").find(trimmed)?.groupValues?.get(1)

        // If neither weather indicators nor pressure are present, it is a regular geographic label; ignore.
        if (pressMatch == null && bftMatch == null && tempMatch == null) {
            // An area name alone is not enough; at least one of pressure, wind or temperature must
            // be present.
            return
        }

        val pressureStr = pressMatch?.let { "$it hPa" } ?: "---"
        val tempVal = tempMatch?.let { "$it °C" } ?: "---"
        val windDir = bftMatch?.groupValues?.get(1) ?: ""
        val bftNum = bftMatch?.groupValues?.get(2)?.toIntOrNull()

        // A force of 0 or above 12 is treated as no wind and shown as "---".
        val windStr = if (bftNum != null && bftNum in 1..12) {
            "$windDir Force $bftNum Bft"
        } else "---"

        // The Beaufort field falls back to a source label when there is no valid force.
        val waveStr = if (bftNum != null && bftNum in 1..12) {
            "Bft $bftNum"
        } else "DWD Coastal/Marine"

        // Map general weather words
        val currentWx = when {
            // Keywords are checked in this order, so the first match wins. Example: a line with
            // both RAIN and FOG is labelled Rain.
            trimmed.contains("THUNDER") || trimmed.contains("GEWITTER") -> "⛈️ Thunderstorm"
            trimmed.contains("RAIN") || trimmed.contains("REGEN") -> "🌧️ Rain"
            trimmed.contains("FOG") || trimmed.contains("NEBEL") -> "🌫️ Fog"
            trimmed.contains("SHOWER") || trimmed.contains("SCHAUER") -> "🌦️ Showers"
            else -> "🌊 Marine Report"
        }

        // ★ UNIQUE MATCH KEY: Compare station area AND raw synop content to prevent duplicates!
        val existingIdx = synopReports.value.indexOfFirst { it.stationId == matchedArea && it.rawSynop == trimmed }
        // The key is the area plus the entire line, so a re-parsed identical line is ignored,
        // while any textual change creates a new entry.
        if (existingIdx == -1) {
            // The time is the receive time in UTC, not any time written in the bulletin.
            val nowZ = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            
            val coastalFrame = SynopReport(
                timeUtc = "${nowZ}Z",
                stationId = matchedArea,
                location = "🌊 DWD $matchedArea",
                weatherCondition = currentWx,
                pressureHpa = pressureStr,
                pressureTrend = "Live Bulletin",
                tempC = tempVal,
                dewPointAndRh = "---",
                windInfo = windStr,
                beaufortLabel = waveStr,
                cloudAndVis = "---",
                waveInfo = "---",
                rawSynop = trimmed
            )
            // Same prepend-and-cap-at-50 rule as SYNOP reports, so both kinds share one history.
            synopReports.value = (listOf(coastalFrame) + synopReports.value).take(50)
        }
    }

    // --- 🛰️ WMO SYNOP decoder ---
    private fun decodeWmoSynopLine(groups: List<String>, rawOrig: List<String>) {
        // The first group is taken as the station once any leading date/time group has been
        // removed.
        val stId = groups[0]
        // Groups are already five characters of digits or '/', so this allows at most one '/' in a
        // station ID.
        if (stId.count { it.isDigit() } < 4) return

        // "---" doubles as a "not decoded" marker; the final skip check and the sea-group branch
        // compare against it.
        var weatherStr = "☀️ Fair / No sig. weather"
        var pressureStr = "---"
        var trendStr = "Steady"
        var tempVal = "---"
        var dewHumVal = "---"
        var windDir = "---"
        var windForce = "---"
        var cloudVisStr = "---"
        var seaStateStr = "---"
        var visStr = ""

        // Numeric copies are kept so humidity can be computed after the loop.
        var tempValInternal: Double? = null
        var dewValInternal: Double? = null
        // Becomes true at a 222 group and never resets for the rest of the line.
        var inSeaSection = false

        // --- ⏩ Group iihVV: cloud base height and visibility ---
        if (groups.size >= 2) {
            // The second group is read by position as iihVV, cloud base digit then two visibility
            // digits.
            val sec1NoId = groups[1]
            if (sec1NoId.length == 5) {
                // Index 2 is the cloud-base digit; a '/' falls through to an empty description.
                val vis = sec1NoId[2]
                // The last two characters are the visibility code; a '/' in either makes it null
                // and skips the visibility text.
                val hvv = sec1NoId.substring(3, 5).toIntOrNull()
                
                val visibilityDesc = when (vis) {
                    '0' -> "Cloud <50m"
                    '1' -> "Cloud 50-100m"
                    '2' -> "Cloud 100-200m"
                    '3' -> "Cloud 200-300m"
                    '4' -> "Cloud 300-600m"
                    '5' -> "Cloud 600-1000m"
                    '6' -> "Cloud 1000-1500m"
                    '7' -> "Cloud 1500-2000m"
                    '8' -> "Cloud 2000-2500m"
                    '9' -> "Ceiling >2500m"
                    else -> ""
                }
                
                if (hvv != null) {
                    // Example: VV 25 gives 2.5 km, 60 gives 10 km and 85 gives (85-80)*5+30 = 55
                    // km; 51..55 give an empty string, so only the cloud part is shown.
                    val visKm = when {
                        hvv in 0..50 -> String.format(Locale.US, "%.1f km", hvv * 0.1)
                        hvv in 56..80 -> "${hvv - 50} km"
                        hvv in 81..88 -> "${(hvv - 80) * 5 + 30} km"
                        hvv >= 89 -> ">70 km"
                        else -> ""
                    }
                    
                    val parts = listOf(visibilityDesc, if (visKm.isNotEmpty()) "Vis $visKm" else "")
                    // Empty parts are filtered out so no stray separator appears.
                    visStr = parts.filter { it.isNotEmpty() }.joinToString(" • ")
                }
            }
        }

        // --- 💨 Group Nddff: total cloud cover, wind direction and speed ---
        if (groups.size >= 3) {
            // The third group is read as Nddff: cover in eighths, direction in tens of degrees,
            // speed.
            val sec2NoId = groups[2]
            if (sec2NoId.length == 5) {
                val iCode = sec2NoId[0]
                val dd = sec2NoId.substring(1, 3).toIntOrNull()
                val ff = sec2NoId.substring(3, 5).toIntOrNull()
                
                // digitToIntOrNull gives null for '/', which leaves the cover description empty.
                val nOcta = iCode.digitToIntOrNull()
                val octDesc = when (nOcta) {
                    0 -> "0/8 Clear"
                    1 -> "${nOcta}/8 Few"
                    2 -> "${nOcta}/8 Few"
                    3 -> "${nOcta}/8 Scattered"
                    4 -> "${nOcta}/8 Scattered"
                    5 -> "${nOcta}/8 Broken"
                    6 -> "${nOcta}/8 Broken"
                    7 -> "${nOcta}/8 Broken"
                    8 -> "8/8 Overcast"
                    9 -> "Sky Obscured (Fog)"
                    else -> ""
                }
                
                // visStr from the iihVV group is joined here, so cloud and visibility appear only
                // when this group is valid too.
                val merged = listOf(octDesc, visStr).filter { it.isNotEmpty() }.joinToString(" • ")
                cloudVisStr = if (merged.isEmpty()) "---" else merged

                if (dd != null && ff != null) {
                    // dd 0..36 spans 0..360 degrees. Example: 82715 gives 8/8 overcast, 270° (W)
                    // at 15 kt, and Beaufort 4.
                    if (dd in 0..36 && ff in 0..99) {
                        val degrees = dd * 10
                        val compass = degToCompass(degrees)
                        // Only 00 direction with 00 speed counts as calm; 00 direction with a
                        // nonzero speed prints as 0° (N).
                        windDir = if (dd == 0 && ff == 0) {
                            "Calm (0 kt)"
                        } else {
                            "$degrees° ($compass) at $ff kt"
                        }
                        // The force comes from the speed alone, treated as knots.
                        windForce = knotsToBeaufort(ff)
                    }
                }
            }
        }

        // --- 📦 Remaining groups of section 1 and the 222 sea section ---
        for (g in groups.drop(3)) {
            // Decoding ends at the 333 section.
            if (g == "333") break
            // After a 222 group, only the wave branch still applies.
            if (g.startsWith("222")) {
                // The 222 marker itself carries no data here, so the loop moves on after setting
                // the flag.
                inSeaSection = true
                continue
            }

            // 1. Temperature (1sTTT) - Prefix `10` or `11`, outside the 222 section
            if (!inSeaSection && (g.startsWith("10") || g.startsWith("11"))) {
                // Every group has exactly five characters at this point, so the fixed substrings
                // below cannot go out of range. The second digit is the sign.
                val neg = g[1] == '1'
                val tVal = g.substring(2, 5).toIntOrNull()
                if (tVal != null && tVal < 600) {
                    // Example: 11052 is negative with 052, giving -5.2 °C; values of 600 or more
                    // are rejected.
                    tempValInternal = (tVal / 10.0) * (if (neg) -1.0 else 1.0)
                    tempVal = String.format(Locale.US, "%+.1f °C", tempValInternal)
                }
            }
            // 2. Dew point (20, 21) or relative humidity (29), outside the 222 section
            else if (!inSeaSection && (g.startsWith("20") || g.startsWith("21") || g.startsWith("29"))) {
                // Example: 29085 gives RH 85%, and 20034 gives a dew point of +3.4 °C.
                if (g.startsWith("29")) {
                    val rh = g.substring(2, 5).toIntOrNull()
                    if (rh != null && rh in 1..100) dewHumVal = "RH $rh%"
                } else {
                    val neg = g[1] == '1'
                    val tdVal = g.substring(2, 5).toIntOrNull()
                    if (tdVal != null && tdVal < 600) {
                        dewValInternal = (tdVal / 10.0) * (if (neg) -1.0 else 1.0)
                        dewHumVal = String.format(Locale.US, "Dew %+.1f°C", dewValInternal)
                    }
                }
            }
            // ★ 3. BAROMETRIC PRESSURE (40, 48, 49, 30, 39) ★
            else if (!inSeaSection && (g.startsWith("40") || g.startsWith("49") || g.startsWith("48") || 
                     g.startsWith("30") || g.startsWith("39"))) {
                // The last four digits are pressure in tenths of hPa.
                val pVal = g.substring(1, 5).toIntOrNull()
                if (pVal != null) {
                    // Tenths of hPa with the thousands digit omitted, e.g. 40264 => 1026.4 hPa
                    val realHpa = if (pVal < 5000) (pVal / 10.0) + 1000.0 else (pVal / 10.0)
                    // Values outside 920..1065 hPa are dropped, leaving any earlier valid pressure
                    // in place.
                    if (realHpa in 920.0..1065.0) {
                        pressureStr = String.format(Locale.US, "%.1f hPa", realHpa)
                    }
                }
            }
            // 5appp: pressure tendency over 3 hours
            else if (!inSeaSection && g.startsWith("5") && g[1].isDigit()) {
                val trendChar = g[1].digitToInt()
                val ppp = g.substring(2, 5).toIntOrNull()
                // The change is in tenths of hPa; 300 or more is rejected.
                if (ppp != null && ppp < 300) {
                    val trendArrow = when (trendChar) {
                        0, 1, 2, 3 -> "\u2197 Rising"
                        4 -> "\u2192 Steady"
                        else -> "\u2198 Falling"
                    }
                    val diff = ppp / 10.0
                    // Example: 52015 gives a = 2 and 015, shown as Rising (+1.5 hPa/3h). A value
                    // of a = 4 prints with "+".
                    trendStr = String.format(Locale.US, "%s (%s%.1f hPa/3h)", trendArrow, if (trendChar >= 5) "-" else "+", diff)
                }
            }
            // 7wwW1W2: present weather code
            else if (!inSeaSection && g.startsWith("7") && g.substring(1, 3).toIntOrNull() != null) {
                // Only the two ww digits are used; the past-weather digits are ignored.
                val wwCode = g.substring(1, 3).toInt()
                weatherStr = decodeWmoPresentWeather(wwCode)
            }
            // 2PwPwHwHw: wave period / height in half metres
            else if (g.startsWith("2") && (inSeaSection || seaStateStr == "---") &&
                     !g.startsWith("20") && !g.startsWith("21") && !g.startsWith("29")) {
                // Before any 222 group, only the first matching group is taken because seaStateStr
                // must still be "---"; inside the sea section, later matches overwrite earlier
                // ones.
                val period = g.substring(1, 3).toIntOrNull() ?: 0
                val heightHalf = g.substring(3, 5).toIntOrNull() ?: 0
                // The last two digits are height in half metres, so 1..40 covers 0.5 to 20 m; a
                // '/' becomes 0 and is rejected.
                if (period in 2..25 && heightHalf in 1..40) {
                    val hMeters = heightHalf * 0.5
                    seaStateStr = String.format(Locale.US, "%.1f m (%ds)", hMeters, period)
                }
            }
        }

        // --- ★ 4. Relative humidity from temperature and dew point (Magnus formula) ★ ---
        if (tempValInternal != null && dewValInternal != null && dewValInternal <= tempValInternal) {
            // Only runs when the dew point does not exceed the temperature, so the ratio stays at
            // or below 100%.
            val tVal = tempValInternal!!
            val tdVal = dewValInternal!!
            val a = 17.625
            val b = 243.04
            val alpha = Math.exp((a * tdVal) / (tdVal + b))
            val gamma = Math.exp((a * tVal) / (tVal + b))
            // Example: T 20 and Td 10 give alpha ≈ 2.007 and gamma ≈ 3.820, so RH ≈ 53%; the
            // result is clamped to 5..100. This overwrites any RH from a 29 group.
            val calculatedRh = (alpha * 100.0 / gamma).roundToInt().coerceIn(5, 100)
            dewHumVal = String.format(Locale.US, "Dew %+.1f°C • RH %d%%", tdVal, calculatedRh)
        }

        // Skip reports without temperature, pressure and wind
        if (tempVal == "---" && pressureStr == "---" && windDir == "---") {
            // A line that is only cloud, weather or sea data produces no report.
            return
        }

        // ★ UNIQUE MATCH KEY: Compare station ID, pressure, and temp to prevent identical duplicates!
        val existingIdx = synopReports.value.indexOfFirst { 
            it.stationId == stId && it.pressureHpa == pressureStr && it.tempC == tempVal 
        }
        if (existingIdx == -1) {
            // The time is the receive time in UTC, not the observation time in the message.
            val nowZ = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            
            // ★ Station Identifier Lookup ★
            val friendlyName = resolveWmoStationName(stId, rawOrig.firstOrNull() ?: "")
            
            val newReport = SynopReport(
                timeUtc = "${nowZ}Z",
                stationId = stId,
                location = friendlyName,
                weatherCondition = weatherStr,
                pressureHpa = pressureStr,
                pressureTrend = trendStr,
                tempC = tempVal,
                dewPointAndRh = dewHumVal,
                windInfo = windDir,
                beaufortLabel = windForce,
                cloudAndVis = cloudVisStr,
                waveInfo = seaStateStr,
                rawSynop = groups.joinToString(" ")
            )
            // Prepended, with the oldest reports beyond 50 discarded.
            synopReports.value = (listOf(newReport) + synopReports.value).take(50)
        }
    }

    // --- 🛠️ WMO station name lookup ---
    private fun resolveWmoStationName(stId: String, firstToken: String): String {
        // Table entries take precedence over the prefix rules below.
        val staticLoc = WMO_STATIONS[stId]
        if (staticLoc != null) return "$staticLoc [$stId]"
        
        return when {
            // Prefixes are tested in order, and "99" is labelled as a ship using the first
            // original token.
            stId.startsWith("99") -> "🚢 Ship at Sea ($firstToken)"
            stId.startsWith("10") -> "🇩🇪 Germany Station $stId"
            stId.startsWith("06") -> "🇳🇱/🇧🇪 Benelux / North Sea $stId"
            stId.startsWith("03") -> "🇬🇧 UK / Ireland $stId"
            stId.startsWith("07") -> "🇫🇷 France Station $stId"
            stId.startsWith("01") -> "🇳🇴 Norway Station $stId"
            stId.startsWith("02") -> "🇸🇪/🇫🇮 Nordic Station $stId"
            stId.startsWith("04") -> "🇮🇸/🇬🇱 North Atlantic $stId"
            stId.startsWith("08") -> "🇪🇸/🇵🇹 Iberia Station $stId"
            stId.startsWith("11") -> "🇦🇹/🇨🇿 Central Europe $stId"
            stId.startsWith("12") -> "🇵🇱 Poland Station $stId"
            stId.startsWith("16") -> "🇮🇹/🇬🇷 Mediterranean $stId"
            else -> "🌍 WMO Station $stId"
        }
    }

    // --- 🧭 Utilities ---
    private fun degToCompass(deg: Int): String {
        val dirs = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
        // Adding 11 shifts by about half of a 22.5° sector so that values round to the nearest
        // point. Example: 270 gives 12 (W), and 350 gives 16 % 16 = 0 (N).
        val ix = ((deg + 11) / 22.5).toInt() % 16
        return dirs[ix]
    }

    private fun knotsToBeaufort(kt: Int): String {
        // Each bound is an inclusive upper limit in knots. Example: 15 kt falls under 16, giving
        // Bft 4.
        return when {
            kt < 1 -> "Bft 0 (Calm)"
            kt <= 3 -> "Bft 1 (Light air)"
            kt <= 6 -> "Bft 2 (Light breeze)"
            kt <= 10 -> "Bft 3 (Gentle breeze)"
            kt <= 16 -> "Bft 4 (Moderate)"
            kt <= 21 -> "Bft 5 (Fresh breeze)"
            kt <= 27 -> "Bft 6 (Strong breeze)"
            kt <= 33 -> "Bft 7 (Near gale)"
            kt <= 40 -> "⚠️ Bft 8 (GALE)"
            kt <= 47 -> "🚨 Bft 9 (SEVERE GALE)"
            kt <= 55 -> "🚨 Bft 10 (STORM)"
            kt <= 63 -> "🚨 Bft 11 (VIOLENT STORM)"
            else -> "🚨 Bft 12 (HURRICANE)"
        }
    }

    private fun decodeWmoPresentWeather(ww: Int): String {
        // Codes with no branch, such as 6..9, 13..16, 18 and 19, fall to the else branch and show
        // the raw number.
        return when (ww) {
            in 0..3 -> "☀️ Clear / Fair sky"
            4, 5 -> "🌫️ Haze / Smoke"
            10, 11, 12 -> "🌫️ Mist / Shallow fog"
            17, 29 -> "⛈️ Thunderstorm"
            20, 21 -> "🌦️ Recent rain / drizzle"
            22, 23, 24 -> "🌨️ Recent snow / sleet"
            25, 26, 27 -> "🌦️ Recent showers"
            28 -> "🌫️ Fog"
            in 30..35 -> "💨 Dust / Sandstorm"
            36, 37, 38, 39 -> "❄️ Blowing / Drifting snow"
            in 40..49 -> "🌫️ Dense Fog"
            in 50..55 -> "🌧️ Drizzle"
            56, 57 -> "🌧️❄️ Freezing drizzle"
            58, 59 -> "🌧️ Drizzle & rain"
            60, 61 -> "🌧️ Light rain"
            62, 63 -> "🌧️ Moderate rain"
            64, 65 -> "🌧️ Heavy rain"
            66, 67 -> "🌧️❄️ Freezing rain"
            68, 69 -> "🌨️ Rain & snow mixed (Sleet)"
            70, 71 -> "❄️ Light snow"
            72, 73 -> "❄️ Moderate snow"
            74, 75 -> "❄️ Heavy snow"
            76, 77, 78, 79 -> "❄️ Ice pellets / Snow grains"
            80 -> "🌦️ Light rain showers"
            81, 82 -> "🌧️ Heavy / Violent rain showers"
            83, 84 -> "🌨️ Sleet showers"
            85, 86 -> "❄️ Snow showers"
            87, 88, 89, 90 -> "🧊 Hail showers"
            91, 92, 93, 94 -> "⛈️ Post-thunderstorm rain/snow"
            95, 96 -> "⛈️ Thunderstorm with rain/hail"
            97 -> "⛈️ Heavy Thunderstorm"
            98 -> "⛈️ Thunderstorm with duststorm"
            99 -> "⛈️ Severe Thunderstorm with hail"
            else -> "🌤️ WMO Code $ww"
        }
    }

    /**
     * Resetting lastParsedLen lets the next feed treat the decoded text from the start.
     */
    fun clear() {
        rtty.clearAll()
        synopReports.value = emptyList()
        formattedBulletins.value = emptyList()
        lastParsedLen = 0
    }

    /**
     * Each tuning value in DWD_FREQS is its label frequency minus 2 kHz. The letter map covers the
     * ten top-row letters, which is what lets repairBaudotNumericToken turn letter-shift groups
     * back into digits. Station names are matched on the full five-character ID, and area names by
     * substring against uppercased lines.
     */
    companion object {
        // DWD (Deutscher Wetterdienst) RTTY frequencies: label to tuning frequency in kHz
        val DWD_FREQS = listOf(
            "4583 kHz" to 4581.0,
            "7646 kHz" to 7644.0,
            "10100.8 kHz" to 10098.8,
            "11039 kHz" to 11037.0,
            "14467.3 kHz" to 14465.3
        )

        // ★ ITA-2 / Baudot letter-shift to figure mapping (P=0, Q=1, W=2 ...) ★
        private val BAUDOT_LETTER_TO_DIGIT = mapOf(
            'P' to '0', 'Q' to '1', 'W' to '2', 'E' to '3', 'R' to '4',
            'T' to '5', 'Y' to '6', 'U' to '7', 'I' to '8', 'O' to '9'
        )

        // 🌍 WMO 5-digit station IDs -> names
        private val WMO_STATIONS = mapOf(
            // --- GERMANY (10000 - 10999) ---
            "10004" to "🇩🇪 UFS TW Ems (North Sea)",
            "10007" to "🇩🇪 UFS Deutsche Bucht",
            "10015" to "🇩🇪 Helgoland Island",
            "10020" to "🇩🇪 List / Sylt",
            "10035" to "🇩🇪 Schleswig",
            "10046" to "🇩🇪 Kiel-Holtenau",
            "10091" to "🇩🇪 Arkona (Baltic)",
            "10113" to "🇩🇪 Norderney",
            "10129" to "🇩🇪 Bremerhaven",
            "10131" to "🇩🇪 Cuxhaven",
            "10147" to "🇩🇪 Hamburg-Fuhlsbüttel",
            "10170" to "🇩🇪 Rostock-Warnemünde",
            "10184" to "🇩🇪 Greifswald",
            "10200" to "🇩🇪 Emden",
            "10224" to "🇩🇪 Bremen",
            "10384" to "🇩🇪 Berlin-Tempelhof",
            "10410" to "🇩🇪 Essen",
            "10637" to "🇩🇪 Frankfurt/Main",
            "10868" to "🇩🇪 München",
            
            // --- NETHERLANDS / BELGIUM (06000 - 06999) ---
            "06235" to "🇳🇱 De Kooy (Den Helder)",
            "06260" to "🇳🇱 De Bilt",
            "06447" to "🇧🇪 Uccle (Brussels)",
            
            // --- FRANCE (07000 - 07999) ---
            "07005" to "🇫🇷 Abbeville",
            "07110" to "🇫🇷 Brest-Guipavas",
            "07149" to "🇫🇷 Paris-Orly",
            "07650" to "🇫🇷 Marseille",

            // --- UNITED KINGDOM (03000 - 03999) ---
            "03005" to "🇬🇧 Lerwick (Shetland)",
            "03772" to "🇬🇧 London Heathrow",
            "03808" to "🇬🇧 Camborne (Cornwall)",

            // --- NORWAY & ICELAND (01xxx, 04xxx) ---
            "01001" to "🇳🇴 Jan Mayen",
            "01415" to "🇳🇴 Stavanger",
            "04030" to "🇮🇸 Reykjavik"
        )

        // 🌊 Coastal and marine area names found in plain-text bulletins
        private val DWD_TEXT_AREAS = listOf(
            "BORKUM", "HELGOLAND", "SYLT", "LIST", "ELBE", "CUXHAVEN", "KIEL", "FEHMARN", "ARKONA", "SKAGEN", "HANSTHOLM", "ABERDEEN", "DOVER", "OUESSANT", "USHANT",
            "GERMAN BIGHT", "DOGGER", "FORTIES", "FISHER", "VIKING", "UTSIRA", "BISCAY", "FINISTERRE", "IJMUIDEN", "TEXEL", "DEN HELDER", "CALAIS", "VALENTIA"
        )
    }
}
