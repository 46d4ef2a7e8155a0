/*
 * Builds the list of SDR servers by merging user-added custom servers, a caller-supplied fallback
 * list and the entries of the bundled sdr_servers.json asset into one map keyed by lowercased host
 * and port. Once favourites have been initialised in prefs, favourite state comes from the stored
 * ID set; before that, it comes from each entry's own flag or the built-in default host set. If
 * nothing ends up a favourite, the default hosts are marked and their IDs saved. The result is
 * sorted with favourites first and KiwiSDR servers ahead of others within each group.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object SdrDirectoryLoader {
    /**
     * Compared against lowercased server hosts, both when a JSON entry is first created before
     * favourites exist and as the fallback when the merged map has no favourite at all.
     */
    private val TOP_DEFAULT_KIWI_HOSTS = setOf(
        "sdr.radio-club.example",
        "203.0.113.10",
        "kiwi-alpha.example",
        "kiwi-bravo.example",
        "kiwi-charlie.example",
        "kiwi-delta.example",
        "kiwi-echo.example",
        "21275.proxy.kiwisdr.com",
        "21899.proxy.kiwisdr.com",
        "21056.proxy.kiwisdr.com",
        "kiwi-foxtrot.example",
        "kiwi-golf.example",
        "kiwi-hotel.example",
        "22164.proxy.kiwisdr.com"
    )

    fun loadServersFromAssets(
        context: Context,
        prefs: SharedPreferences,
        masterFallback: List<SdrServer> = emptyList()
    ): List<SdrServer> {
        // Once this is true, the stored ID set decides favourite state even when it is empty; each
        // source's own default is used only before initialisation.
        val hasUserFavs = ServerStorage.isFavoritesInitialized(prefs)
        val favIds = ServerStorage.loadFavoriteIds(prefs)
        val customList = ServerStorage.loadCustomServers(prefs, favIds)
        val mergedMap = mutableMapOf<String, SdrServer>()
        
        // 1. Charger les serveurs personnalisés d'abord
        customList.forEach { mergedMap["${it.host.lowercase()}:${it.port}"] = it }
        
        // 1b. Charger les serveurs du Fallback Master
        masterFallback.forEach { 
            // Same key format as in parseCategoryArray, so "Kiwi.Example" on port 8073 becomes
            // "kiwi.example:8073". A fallback entry replaces a custom server with that key, and
            // later JSON entries for the key only add bands to it.
            val key = "${it.host.lowercase()}:${it.port}"
            val isFav = if (hasUserFavs) favIds.contains(it.id) else it.isFav
            mergedMap[key] = it.copy(isFav = isFav)
        }

        // 2. Charger le JSON local s'il existe
        try {
            // A missing asset or malformed JSON ends in the catch below, leaving the map as built
            // so far.
            val jsonStr = context.assets.open("sdr_servers.json").bufferedReader().use { it.readText() }.trim()
            
            // In the object form each top-level key is a category name; keys whose value is not an
            // array are skipped because optJSONArray returns null for them.
            if (jsonStr.startsWith("{")) {
                val root = JSONObject(jsonStr)
                // Parcourir toutes les catégories du fichier
                val domainKeys = root.keys()
                while (domainKeys.hasNext()) {
                    val domainName = domainKeys.next()
                    val arr = root.optJSONArray(domainName) ?: continue
                    parseCategoryArray(arr, domainName, mergedMap, hasUserFavs, favIds)
                }
            } else if (jsonStr.startsWith("[")) {
                // Format plat
                val arr = JSONArray(jsonStr)
                // A bare array is treated as one "HAM radio" category, which never triggers the
                // Broadcast default tag.
                parseCategoryArray(arr, "HAM radio", mergedMap, hasUserFavs, favIds)
            }
        } catch (e: Exception) {
            // Fichier absent ou invalide : on garde les serveurs déjà chargés
        }

        // 3. Logique Spéciale : Si AUCUN favori n'existe, appliquer les "Top Default Kiwi Hosts"
        val currentFavCount = mergedMap.values.count { it.isFav }
        // This also runs when stored favourites exist but none of their IDs match a loaded server.
        if (currentFavCount == 0) {
            // Assigning to keys already present does not change the map's structure, so it is
            // allowed during this iteration.
            mergedMap.entries.forEach { (k, s) ->
                if (TOP_DEFAULT_KIWI_HOSTS.contains(s.host.lowercase())) {
                    mergedMap[k] = s.copy(isFav = true)
                }
            }
            val newFavIds = mergedMap.values.filter { it.isFav }.map { it.id }.toSet()
            // Prefs are written only if at least one default host was loaded; otherwise nothing is
            // saved and the next load checks again.
            if (newFavIds.isNotEmpty()) {
                ServerStorage.saveFavoriteIds(prefs, newFavIds)
            }
        }

        // 4. Tri final pour garantir l'ordre logique
        // KiwiSDR en favoris > Autres favoris > Autres KiwiSDR > Le reste
        return mergedMap.values.sortedWith(
            compareByDescending<SdrServer> { it.isFav && it.type == SdrType.KIWI }
                .thenByDescending { it.isFav }
                .thenBy { if (it.type == SdrType.KIWI) 0 else 1 }
        )
    }

    // The receiver type from the listed software and the address; "+" in DIR passes no software.
    internal fun detectType(sw: String, rawUrl: String): SdrType = when {
        sw.contains("OpenWebRX", ignoreCase = true) || rawUrl.contains("openwebrx", ignoreCase = true) -> SdrType.OPENWEBRX
        sw.contains("Kiwi", ignoreCase = true) || rawUrl.contains("kiwisdr", ignoreCase = true) || rawUrl.contains(":8073") -> SdrType.KIWI
        // ":890" is a prefix test, so it matches ports 8900 through 8909 as well as longer ports
        // that start with 890.
        sw.contains("WebSDR", ignoreCase = true) || rawUrl.contains(":890") || rawUrl.contains("websdr", ignoreCase = true) -> SdrType.WEBSDR
        else -> SdrType.KIWI
    }

    private fun parseCategoryArray(
        arr: JSONArray,
        categoryName: String,
        mergedMap: MutableMap<String, SdrServer>,
        hasUserFavs: Boolean,
        favIds: Set<String>
    ) {
        // Array items that are not objects are skipped, as are items without a usable URL or host.
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // "url" is preferred; "host" is read only when "url" is absent.
            val rawUrl = o.optString("url", o.optString("host", "")).trim()
            if (rawUrl.isEmpty()) continue

            val sw = o.optString("software", o.optString("type", "")).trim()

            val station = o.optString("station", "").trim()
            val name = o.optString("name", "").trim()

            // Déduire le type
            val type = detectType(sw, rawUrl)
            
            // Si c'est une URL OpenWebRX, on ne l'ajoute pas à la liste
            if (type == SdrType.OPENWEBRX) {
                // Dropped before any key is built, so an OpenWebRX entry neither creates a server
                // nor adds bands to an existing one.
                continue
            }

            // Used only when the URL itself carries no port.
            val defaultPort = if (type == SdrType.WEBSDR) "8901" else "8073"
            val parsed = ServerStorage.parseSdrUrl(rawUrl, defaultPort)
            val host = parsed.host
            val port = parsed.port
            // Entries whose URL yields no host are dropped.
            if (host.isEmpty()) continue

            val key = "${host.lowercase()}:$port"
            // Without an "id", host "Kiwi.Example.org" on port 8073 gives
            // "sdr_kiwi_example_org_8073". Because the ID is matched against stored favourites,
            // changing this format would orphan saved favourites.
            val serverId = o.optString("id", "sdr_${host.lowercase().replace('.', '_')}_$port")

            // Sous-bandes déclarées dans le JSON
            val subBands = mutableSetOf<String>()
            o.optJSONArray("sub_bands")?.let { sb ->
                for (j in 0 until sb.length()) {
                    // Band names are trimmed and blank ones discarded.
                    val b = sb.optString(j, "").trim()
                    if (b.isNotEmpty()) subBands.add(b)
                }
            }

            // Auto-extraire les tags depuis la station, le nom ou le software
            val mergedTexts = "$station $name $sw"
            // Tags are inferred from station, name and software text with case-insensitive
            // substring tests, and are added on top of any declared sub_bands.
            if (mergedTexts.contains("Airband", true) || 
                mergedTexts.contains("110-142", true) || 
                mergedTexts.contains("118-138", true)) {
                subBands.add("AIR")
            }
            if (mergedTexts.contains("QO-100", true) || 
                mergedTexts.contains("QO100", true) || 
                mergedTexts.contains("Es'Hail", true)) {
                subBands.add("3cm")
            }
            // The Broadcast default is applied only when neither declared nor inferred bands
            // exist.
            if (categoryName.contains("Broadcast", true) && subBands.isEmpty()) {
                subBands.add("49m Broadcast")
            }

            val existing = mergedMap[key]
            // An existing entry keeps its id, name, country and favourite state; only its bands
            // are combined with the new ones.
            if (existing != null) {
                // Fusionner les sous-bandes dans le champ supportedBands du serveur existant
                val mergedBands = existing.supportedBands + subBands
                mergedMap[key] = existing.copy(
                    supportedBands = mergedBands
                )
            } else {
                val displayName = cleanStationName(station, name, host)
                val (country, flag) = detectCountryAndFlag(mergedTexts, host)
                val isDefaultTopKiwi = TOP_DEFAULT_KIWI_HOSTS.contains(host.lowercase())
                // With stored favourites, only an ID match counts, whether the ID came from the
                // JSON or was generated above; otherwise membership in the default host set
                // decides.
                val finalFav = if (hasUserFavs) favIds.contains(serverId) else isDefaultTopKiwi
                mergedMap[key] = SdrServer(
                    id = serverId,
                    name = displayName,
                    country = country,
                    flag = flag,
                    host = host,
                    port = port,
                    type = type,
                    isFav = finalFav,
                    supportedBands = subBands,
                    useHttps = parsed.useHttps,
                    basePath = parsed.basePath
                )
            }
        }
    }

    private fun cleanStationName(station: String, fallback: String, host: String): String {
        // The station is preferred unless it is empty or looks like a URL. HTML tags are removed,
        // whitespace runs become one space, and the result is capped at 48 characters, so "<b>Kiwi
        // North</b>" becomes "Kiwi North". The host is used when nothing usable remains.
        val raw = if (station.isNotEmpty() && !station.startsWith("http")) station else fallback
        return raw.replace(Regex("<[^>]*>"), "").replace(Regex("\\s+"), " ").trim().let {
            if (it.isEmpty() || it.startsWith("http")) host else it.take(48)
        }
    }

    private fun detectCountryAndFlag(text: String, host: String): Pair<String, String> {
        // The first matching branch wins, so order matters: text containing both "PARIS" and
        // "TEXAS" yields France. Text tests are plain substring checks on the uppercased text, and
        // host tests check only the domain suffix. The USA, Peru, Thailand and South Africa
        // branches use text tests only.
        val t = text.uppercase()
        val h = host.lowercase()
        return when {
            "FRANCE" in t || h.endsWith(".fr") || "BORDEAUX" in t || "PARIS" in t -> "France" to "🇫🇷"
            "GERMANY" in t || "DEUTSCHLAND" in t || h.endsWith(".de") || "BERLIN" in t -> "Germany" to "🇩🇪"
            "SWITZERLAND" in t || "SCHWEIZ" in t || h.endsWith(".ch") || "HB9" in t -> "Switzerland" to "🇨🇭"
            "NETHERLANDS" in t || "NEDERLAND" in t || h.endsWith(".nl") || "MAASBREE" in t || "TWENTE" in t -> "Netherlands" to "🇳🇱"
            "UNITED KINGDOM" in t || "ENGLAND" in t || "SCOTLAND" in t || "WALES" in t || h.endsWith(".uk") -> "UK" to "🇬🇧"
            "ITALY" in t || "ITALIA" in t || h.endsWith(".it") -> "Italy" to "🇮🇹"
            "SPAIN" in t || "ESPAÑA" in t || h.endsWith(".es") || "MADRID" in t || "BARCELONA" in t -> "Spain" to "🇪🇸"
            "PORTUGAL" in t || h.endsWith(".pt") || "SDRPT" in t -> "Portugal" to "🇵🇹"
            "BELGIUM" in t || h.endsWith(".be") -> "Belgium" to "🇧🇪"
            "AUSTRIA" in t || h.endsWith(".at") -> "Austria" to "🇦🇹"
            "POLAND" in t || "POLSKA" in t || h.endsWith(".pl") -> "Poland" to "🇵🇱"
            "FINLAND" in t || "SUOMI" in t || h.endsWith(".fi") -> "Finland" to "🇫🇮"
            "SWEDEN" in t || h.endsWith(".se") -> "Sweden" to "🇸🇪"
            "NORWAY" in t || h.endsWith(".no") -> "Norway" to "🇳🇴"
            "DENMARK" in t || h.endsWith(".dk") -> "Denmark" to "🇩🇰"
            "IRELAND" in t || h.endsWith(".ie") -> "Ireland" to "🇮🇪"
            "CZECH" in t || h.endsWith(".cz") -> "Czechia" to "🇨🇿"
            "SLOVENIA" in t || h.endsWith(".si") -> "Slovenia" to "🇸🇮"
            "HUNGARY" in t || h.endsWith(".hu") -> "Hungary" to "🇭🇺"
            "ROMANIA" in t || h.endsWith(".ro") -> "Romania" to "🇷🇴"
            "GREECE" in t || "HELLAS" in t || h.endsWith(".gr") -> "Greece" to "🇬🇷"
            "RUSSIA" in t || h.endsWith(".ru") -> "Russia" to "🇷🇺"
            "ICELAND" in t || h.endsWith(".is") -> "Iceland" to "🇮🇸"
            "CANADA" in t || h.endsWith(".ca") || "ALBERTA" in t || "QUEBEC" in t -> "Canada" to "🇨🇦"
            "USA" in t || "UNITED STATES" in t || "CALIFORNIA" in t || "TEXAS" in t || "FLORIDA" in t || "UTAH" in t -> "USA" to "🇺🇸"
            "BRAZIL" in t || "BRASIL" in t || h.endsWith(".br") -> "Brazil" to "🇧🇷"
            "ARGENTINA" in t || h.endsWith(".ar") -> "Argentina" to "🇦🇷"
            "URUGUAY" in t || h.endsWith(".uy") -> "Uruguay" to "🇺🇾"
            "CHILE" in t || h.endsWith(".cl") -> "Chile" to "🇨🇱"
            "PERU" in t || "OA6" in t -> "Peru" to "🇵🇪"
            "JAPAN" in t || "TOKYO" in t || h.endsWith(".jp") -> "Japan" to "🇯🇵"
            "AUSTRALIA" in t || h.endsWith(".au") -> "Australia" to "🇦🇺"
            "NEW ZEALAND" in t || h.endsWith(".nz") -> "New Zealand" to "🇳🇿"
            "TAIWAN" in t || h.endsWith(".tw") -> "Taiwan" to "🇹🇼"
            "KOREA" in t || h.endsWith(".kr") -> "South Korea" to "🇰🇷"
            "THAILAND" in t || "HS0" in t -> "Thailand" to "🇹🇭"
            "INDIA" in t || h.endsWith(".in") -> "India" to "🇮🇳"
            "SOUTH AFRICA" in t || "ZS2" in t -> "South Africa" to "🇿🇦"
            else -> "International" to "🌐"
        }
    }
}
