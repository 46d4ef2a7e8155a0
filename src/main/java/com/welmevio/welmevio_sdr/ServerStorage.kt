/*
 * Saves and restores the receiver app's persistent state in SharedPreferences: favourite server
 * ids and custom servers as JSON arrays, display, audio and CW settings and radio tuning state
 * under flat keys, and the operator callsign. Each loader falls back to a default when a key is
 * missing and clamps numbers into fixed ranges, so out-of-range stored values never reach the
 * client. Favourites and custom servers are linked: once a favourite list has been saved,
 * loadCustomServers takes each server's favourite flag from the supplied id set instead of from
 * its own stored field. A small URL parser turns user input into host, port, TLS flag and base
 * path.
 */
package com.welmevio.welmevio_sdr

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object ServerStorage {
    private const val KEY_CUSTOM = "saved_custom_servers_json"
    private const val KEY_FAVS_JSON = "saved_favorite_ids_json_v3"
    /**
     * Written as true by saveFavoriteIds in the same edit that writes the JSON list.
     */
    private const val KEY_FAVS_INITIALIZED = "saved_favorites_initialized_v3"
    private const val KEY_INSTALL_DEFAULT_CALL = "saved_install_default_call"
    private const val KEY_CALLSIGN = "saved_operator_callsign"

    // Favoris par défaut, utilisés tant qu'aucune liste valide n'est enregistrée.
    private val DEFAULT_FAVS = setOf(
        "bordeaux_ham",
        "twente_websdr",
        "kiwi_montmorillon",
        "kiwi_tremolat1",
        "kiwi_f4kiy",
        "hackgreen_vhf",
        "batc_qo100"
    )

    /**
     * Either the flag or the mere presence of the JSON key counts, so a stored list still counts
     * as initialised even if the flag is missing.
     */
    fun isFavoritesInitialized(prefs: SharedPreferences): Boolean {
        return prefs.getBoolean(KEY_FAVS_INITIALIZED, false) || prefs.contains(KEY_FAVS_JSON)
    }

    /**
     * A stored "[]" is not blank, so it yields an empty set rather than the defaults; only a
     * missing, blank or unparsable value yields DEFAULT_FAVS.
     */
    fun loadFavoriteIds(prefs: SharedPreferences): Set<String> {
        val json = prefs.getString(KEY_FAVS_JSON, null)
        if (!json.isNullOrBlank()) {
            runCatching {
                val arr = JSONArray(json)
                // runCatching is inline, so this return leaves loadFavoriteIds directly on
                // success; any exception while parsing is swallowed and control falls through to
                // the defaults.
                return buildSet {
                    for (i in 0 until arr.length()) add(arr.getString(i))
                }
            }
        }
        return DEFAULT_FAVS
    }

    fun saveFavoriteIds(prefs: SharedPreferences, favIds: Set<String>) {
        // Writes the flag as well, so later loads treat this list as authoritative even when it is
        // empty.
        val arr = JSONArray().apply { favIds.forEach { put(it) } }
        prefs.edit()
            .putString(KEY_FAVS_JSON, arr.toString())
            .putBoolean(KEY_FAVS_INITIALIZED, true)
            .apply()
    }

    /**
     * customList lives outside runCatching, so if element 3 of 5 is malformed, servers 0 to 2 are
     * still returned and the rest are dropped.
     */
    fun loadCustomServers(prefs: SharedPreferences, favIds: Set<String>): List<SdrServer> {
        val customJson = prefs.getString(KEY_CUSTOM, "[]") ?: "[]"
        val customList = mutableListOf<SdrServer>()
        runCatching {
            val arr = JSONArray(customJson)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val customId = o.optString("id")
                // An unknown stored name such as "FOO" makes valueOf throw, and the server falls
                // back to KIWI.
                val customType = runCatching {
                    SdrType.valueOf(o.optString("type", SdrType.KIWI.name))
                }.getOrDefault(SdrType.KIWI)

                // Missing fields get defaults, for example port 8073 and an empty host, and every
                // entry is marked isCustom.
                customList.add(
                    SdrServer(
                        id = customId,
                        name = o.optString("name", "Custom SDR"),
                        country = o.optString("country", "Custom"),
                        flag = o.optString("flag", "🌐"),
                        host = o.optString("host", ""),
                        port = o.optInt("port", 8073),
                        type = customType,
                        password = o.optString("password", ""),
                        isFav = if (isFavoritesInitialized(prefs)) favIds.contains(customId) else o.optBoolean("isFav", true),
                        isCustom = true,
                        useHttps = o.optBoolean("useHttps", false),
                        basePath = o.optString("basePath", "")
                    )
                )
            }
        }
        return customList
    }

    /**
     * Replaces the whole stored list; servers without isCustom are skipped, so built-in servers
     * are never written here.
     */
    fun saveCustomServers(prefs: SharedPreferences, servers: List<SdrServer>) {
        val customArr = JSONArray()
        servers.filter { it.isCustom }.forEach { srv ->
            customArr.put(JSONObject().apply {
                put("id", srv.id)
                put("name", srv.name)
                put("country", srv.country)
                put("flag", srv.flag)
                put("host", srv.host)
                put("port", srv.port)
                // The enum name is stored so that SdrType.valueOf in loadCustomServers can read it
                // back.
                put("type", srv.type.name)
                put("password", srv.password)
                put("isFav", srv.isFav)
                put("useHttps", srv.useHttps)
                put("basePath", srv.basePath)
            })
        }
        prefs.edit().putString(KEY_CUSTOM, customArr.toString()).apply()
    }

    /**
     * Pushes each stored value into the client's state holders after clamping, for example a
     * stored min dB of -150 becomes -140, and a display bin count of 2048 becomes 1024.
     */
    fun loadDisplaySettings(prefs: SharedPreferences, client: KiwiClient) {
        client.specHeightRatio.value = prefs.getFloat("thetis_spec_ratio", 0.45f).coerceIn(0.0f, 1.0f)
        client.wfMinDb.value = prefs.getFloat("thetis_min_db", -115f).coerceIn(-140f, -70f)
        client.wfMaxDb.value = prefs.getFloat("thetis_max_db", -45f).coerceIn(-95f, -15f)
        client.isAutoDbEnabled.value = prefs.getBoolean("thetis_auto_db_enabled", true)
        client.specDisplayBins.value = prefs.getInt("thetis_display_bins", 256).coerceIn(128, 1024)
        client.specAveraging.value = prefs.getFloat("thetis_spec_avg", 0.70f).coerceIn(0.0f, 0.995f)
        client.specFillEnabled.value = prefs.getBoolean("thetis_spec_fill", true)
        client.wfScrollSpeed.value = prefs.getInt("thetis_wf_scroll", 2).coerceIn(1, 3)
        client.filterLowCutHz.value = prefs.getInt("thetis_low_cut_hz", 100).coerceIn(0, 1000)
        client.wfZoom.value = prefs.getInt("thetis_wf_zoom", 8).coerceIn(0, 14)
        client.showDxOnSpectrum.value = prefs.getBoolean("thetis_show_dx_overlay", true)
        client.isWaterfallStreamEnabled.value = prefs.getBoolean("thetis_wf_stream_enabled", true)
        
        // ✅ RESTAURATION DES RÉGLAGES AUDIO ET CW AU DÉMARRAGE
        client.setSqlThreshold(prefs.getFloat("radio_sql_threshold_dbm", -127f).coerceIn(-127f, -35f))
        client.afVolume.value = prefs.getFloat("radio_af_volume", 0.8f).coerceIn(0f, 1f)
        client.dnrLevel.value = prefs.getInt("radio_dnr_level", 0).coerceIn(0, 3)
        client.agcFast.value = prefs.getBoolean("radio_agc_fast", false)
        client.attOn.value = prefs.getBoolean("radio_att_on", false)
        client.cwSkimmer.isMultiMode.value = prefs.getBoolean("radio_cw_is_multi", true)
        client.cwFilterWidthHz.value = prefs.getInt("radio_cw_filter_width", 800).coerceIn(300, 1200)
        client.cwSkimmer.skimmerMaxHz.value = prefs.getInt("radio_cw_skimmer_span", 3000).coerceIn(2000, 6000)
        client.cwSkimmer.autoGate.value = prefs.getBoolean("radio_cw_auto_gate", true)
        client.cwSkimmer.gateSnrTargetDb.value =
            prefs.getFloat("radio_cw_gate_snr_db", 16f).coerceIn(2f, 65f)
        // One stored flag drives both the skimmer's word segmentation and the digital decoder's
        // word recognition; the save side writes only the skimmer's value back.
        val wordSeg = prefs.getBoolean("radio_cw_word_seg", true)
        client.cwSkimmer.wordSegmentation.value = wordSeg
        client.digitalDecoder.wordRecognitionEnabled.value = wordSeg
    }

    /**
     * Values are written without clamping; range limits are applied only when loadDisplaySettings
     * reads them back.
     */
    fun saveDisplaySettings(prefs: SharedPreferences, client: KiwiClient) {
        prefs.edit()
            .putFloat("thetis_spec_ratio", client.specHeightRatio.value)
            .putFloat("thetis_min_db", client.wfMinDb.value)
            .putFloat("thetis_max_db", client.wfMaxDb.value)
            .putBoolean("thetis_auto_db_enabled", client.isAutoDbEnabled.value)
            .putInt("thetis_display_bins", client.specDisplayBins.value)
            .putFloat("thetis_spec_avg", client.specAveraging.value)
            .putBoolean("thetis_spec_fill", client.specFillEnabled.value)
            .putInt("thetis_wf_scroll", client.wfScrollSpeed.value)
            .putInt("thetis_low_cut_hz", client.filterLowCutHz.value)
            .putInt("thetis_wf_zoom", client.wfZoom.value)
            .putBoolean("thetis_show_dx_overlay", client.showDxOnSpectrum.value)
            .putBoolean("thetis_wf_stream_enabled", client.isWaterfallStreamEnabled.value)
            // ✅ SAUVEGARDE DES RÉGLAGES AUDIO ET CW
            .putFloat("radio_af_volume", client.afVolume.value)
            .putInt("radio_dnr_level", client.dnrLevel.value)
            .putBoolean("radio_agc_fast", client.agcFast.value)
            .putBoolean("radio_att_on", client.attOn.value)
            .putBoolean("radio_cw_is_multi", client.cwSkimmer.isMultiMode.value)
            .putInt("radio_cw_filter_width", client.cwFilterWidthHz.value)
            .putInt("radio_cw_skimmer_span", client.cwSkimmer.skimmerMaxHz.value)
            .putBoolean("radio_cw_auto_gate", client.cwSkimmer.autoGate.value)
            .putFloat("radio_cw_gate_snr_db", client.cwSkimmer.gateSnrTargetDb.value)
            .putBoolean("radio_cw_word_seg", client.cwSkimmer.wordSegmentation.value)
            .putFloat("radio_sql_threshold_dbm", client.sqlThresholdDbm.value)
            .apply()
    }

    /**
     * An empty string for lastServerId means no server was recorded; activeVfo is returned without
     * clamping.
     */
    fun loadRadioState(prefs: SharedPreferences): PersistedRadioState {
        val lastServerId = prefs.getString("radio_last_server_id", "").orEmpty()
        val activeVfo = prefs.getInt("radio_active_vfo", 0)
        // SharedPreferences has no double type, so frequencies are kept as the raw Long bits of a
        // Double, and the defaults are encoded the same way; for example, 7110.0 is read back
        // exactly and then clamped to 10 through 10,500,000.
        val freqA = Double.fromBits(prefs.getLong("radio_freq_a_khz", 7110.0.toRawBits())).coerceIn(10.0, 10_500_000.0)
        val freqB = Double.fromBits(prefs.getLong("radio_freq_b_khz", 14200.0.toRawBits())).coerceIn(10.0, 10_500_000.0)
        val mode = prefs.getString("radio_mode", "LSB") ?: "LSB"
        // The bandwidth index is kept within 0..17 and the step index within 0..7.
        val bwIdx = prefs.getInt("radio_bw_idx", 8).coerceIn(0, 17)
        val stepIdx = prefs.getInt("radio_step_idx", 2).coerceIn(0, 7)

        val autoBandPlan = prefs.getBoolean("radio_auto_bandplan", true)
        // The workspace is returned as its enum name string, defaulting to SSB_RADIO.
        val workspaceName = prefs.getString("radio_workspace", RadioWorkspace.SSB_RADIO.name) ?: RadioWorkspace.SSB_RADIO.name

        return PersistedRadioState(
            lastServerId = lastServerId,
            activeVfo = activeVfo,
            freqA = freqA,
            freqB = freqB,
            mode = mode,
            bwIdx = bwIdx,
            stepIdx = stepIdx,
            autoBandPlan = autoBandPlan,
            workspaceName = workspaceName
        )
    }

    fun saveRadioState(
        prefs: SharedPreferences,
        lastServerId: String,
        activeVfo: Int,
        freqA: Double,
        freqB: Double,
        mode: String,
        bwIdx: Int,
        stepIdx: Int,
        autoBandPlan: Boolean,
        workspace: RadioWorkspace
    ) {
        prefs.edit()
            .putString("radio_last_server_id", lastServerId)
            .putInt("radio_active_vfo", activeVfo)
            .putLong("radio_freq_a_khz", freqA.toRawBits())
            .putLong("radio_freq_b_khz", freqB.toRawBits())
            .putString("radio_mode", mode)
            .putInt("radio_bw_idx", bwIdx)
            .putInt("radio_step_idx", stepIdx)
            .putBoolean("radio_auto_bandplan", autoBandPlan)
            .putString("radio_workspace", workspace.name)
            .apply()
    }

    /**
     * The first call builds a name from the local hour and minute, for example "SWL_0905" at
     * 09:05, and stores it; later calls return the stored value unchanged.
     */
    fun getOrCreateInstallDefaultCallsign(prefs: SharedPreferences): String {
        val existing = prefs.getString(KEY_INSTALL_DEFAULT_CALL, null)
        if (!existing.isNullOrBlank()) return existing
        val suffix = java.text.SimpleDateFormat("HHmm", java.util.Locale.US).format(java.util.Date())
        val generated = "SWL_$suffix"
        prefs.edit().putString(KEY_INSTALL_DEFAULT_CALL, generated).apply()
        return generated
    }

    fun loadCallsign(prefs: SharedPreferences): String {
        // Calling this also creates and stores the install default when none exists yet.
        val defaultCall = getOrCreateInstallDefaultCallsign(prefs)
        // Input is trimmed and uppercased with Locale.ROOT, so " f4abc " becomes "F4ABC"; a
        // missing or blank value falls back to the install default.
        val current = prefs.getString(KEY_CALLSIGN, null)?.trim()?.uppercase(java.util.Locale.ROOT)
        return if (current.isNullOrBlank()) defaultCall else current
    }

    fun saveCallsign(prefs: SharedPreferences, call: String) {
        val cleaned = call.trim().uppercase(java.util.Locale.ROOT)
        // An empty or whitespace-only callsign stores the install default instead of a blank
        // value.
        prefs.edit().putString(KEY_CALLSIGN, if (cleaned.isEmpty()) getOrCreateInstallDefaultCallsign(prefs) else cleaned).apply()
    }

    /**
     * Uses the same parsing as parseSdrUrl but returns only host and port.
     */
    fun parseHostAndPort(rawInput: String, defaultPort: String): Pair<String, Int> {
        val parsed = parseSdrUrl(rawInput, defaultPort)
        return parsed.host to parsed.port
    }

    data class ParsedSdrUrl(
        val host: String,
        val port: Int,
        val useHttps: Boolean,
        val basePath: String
    )

    fun parseSdrUrl(rawInput: String, defaultPort: String): ParsedSdrUrl {
        var clean = rawInput.trim()
        val scheme = Regex("^(https?|wss?)://", RegexOption.IGNORE_CASE)
        /**
         * wss counts as a TLS scheme just like https.
         */
        val useHttps = clean.startsWith("https://", ignoreCase = true) || clean.startsWith("wss://", ignoreCase = true)
        /**
         * Without TLS the caller's default port is used, or 8073 if that string is not a number.
         */
        var extractedPort = if (useHttps) 443 else (defaultPort.toIntOrNull() ?: 8073)

        clean = clean.replaceFirst(scheme, "")

        val pathIndex = clean.indexOf('/')
        val hostPart = if (pathIndex != -1) clean.substring(0, pathIndex) else clean
        clean = hostPart.trim()
        val pathPart = if (pathIndex != -1) {
            // The path is taken from the trimmed raw input with the scheme removed; this is the
            // same string that pathIndex was measured on, so the index still lines up. The query
            // is cut and trailing slashes are removed, so "/kiwi/" becomes "/kiwi" and a bare "/"
            // becomes "".
            rawInput.trim().replaceFirst(scheme, "")
                .substring(pathIndex)
                .substringBefore("?")
                .trimEnd('/')
        } else {
            ""
        }

        /**
         * Only the text after the first colon is tried as a port; "host:abc" keeps the default
         * port because toIntOrNull returns null.
         */
        return if (clean.contains(":")) {
            val parts = clean.split(":")
            val renamedhost = parts[0].trim()
            val parsedPort = parts.getOrNull(1)?.toIntOrNull()
            if (parsedPort != null) extractedPort = parsedPort
            ParsedSdrUrl(renamedhost, extractedPort, useHttps, pathPart)
        } else {
            ParsedSdrUrl(clean, extractedPort, useHttps, pathPart)
        }
    }
}
