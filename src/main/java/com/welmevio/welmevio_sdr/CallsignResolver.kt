/*
 * Maps a callsign to a country name and flag using a fixed in-memory prefix table. `resolve` first
 * cleans the raw text and picks the slash-separated segment that carries the prefix, then tries
 * leading substrings of that segment against `PREFIX_MAP`, longest first. `resolveFlag` and
 * `resolveCountry` each call `resolve` and return one field of its result. The tables are built
 * once when the object initialises and are only read afterwards, so calls need no particular
 * order. Input that yields no segment, or matches no prefix, resolves to a `CountryInfo` named
 * "International".
 */
package com.welmevio.welmevio_sdr

/**
 * Offline callsign to country / flag resolver.
 *
 * Handles portable slash notations by picking the part of the call that carries the operating prefix.
 */
object CallsignResolver {

    // Portable slash modifiers that are skipped when locating the operating prefix.
    private val MODIFIERS = setOf("", "", "MM", "", "", "", "", "", "", "", "", "", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")

    // Maidenhead grid locator pattern
    private val GRID_LOCATOR_REGEX = Regex("^[A-R]{2}\\d{2}([A-X]{2})?$")

    // Callsign prefix to country table
    private val PREFIX_MAP: Map<String, CountryInfo> = buildMap {
        // Local helper inside `buildMap`: it gives every listed prefix the same `CountryInfo`
        // instance. Because it calls `put`, a prefix listed again in a later `add` replaces the
        // earlier mapping, so the order of the calls below decides which country wins.
        fun add(country: String, flag: String, vararg prefixes: String) {
            val info = CountryInfo(country, flag)
            for (p in prefixes) {
                // Keys are stored uppercased and trimmed, matching the uppercased text that
                // `extractOperatingPrefixOrCallsign` produces. Without this, lowercase table
                // entries could never be found.
                put(p.uppercase().trim(), info)
            }
        }

        // France and French Territories
        add("France", "", "", "", "", "", "", "", "", "")
        add("Corsica", "", "")
        add("Guadeloupe", "", "")
        add("Martinique", "", "")
        add("Reunion", "", "")
        add("Mayotte", "", "")
        add("French Guiana", "", "")
        add("St. Pierre & Miquelon", "", "")
        add("Saint Martin", "", "")
        add("Saint Barthelemy", "", "")
        add("New Caledonia", "", "")
        add("French Polynesia", "", "")
        add("Wallis & Futuna", "", "")

        add("", "", "")
        add("Alaska", "", "", "", "", "", "", "", "", "")
        add("", "", "", "", "", "")
        add("Puerto Rico", "", "", "", "")
        add("US Virgin Islands", "", "", "", "")
        add("Guam", "", "", "", "", "")
        add("Mariana Islands", "", "", "", "", "")
        add("American Samoa", "", "")
        add("Wake Island", "", "")

        add(
            "", "", "", "", "", "AA",
            "", "", "", "", "", "", "", "", ""
        )
        add("England", "", "", "", "", "", "")
        // "MM" here maps to Scotland, but "MM" is also in `MODIFIERS`. So in "G4ABC/MM" or
        // "MM/G4ABC" the "MM" part is skipped and the other part is resolved. A bare "MM1ABC" with
        // no slash still reaches this entry.
        add("Scotland", "", "", "MM", "", "", "")
        add("Wales", "", "", "", "", "", "")
        add("Northern Ireland", "", "", "", "", "", "")
        add("", "", "", "", "", "")
        add("Jersey", "", "", "", "", "")
        add("Guernsey", "", "", "", "", "")
        add("Gibraltar", "", "", "", "")
        add("Cayman Islands", "", "")
        add("Bermuda", "", "")
        add("Falkland Islands", "", "")
        add("St. Helena", "", "")
        add("Ascension Island", "", "")
        add("Tristan da Cunha", "", "")
        add("Turks & Caicos", "", "")
        add("Pitcairn", "", "")
        add("Montserrat", "", "")
        add("Anguilla", "", "")
        add("British Virgin Islands", "", "")

        // Germany
        add(
            "Germany",
            "", "", "", "", "", "", "", "", "",
            "DD",
            "", "", "", "", "", "", "", "", ""
        )

        // Spain and Spanish Territories
        add("Canary Islands", "", "", "", "", "", "", "", "", "", "", "", "")
        add("Ceuta & Melilla", "", "", "", "", "")
        add("Balearic Islands", "", "", "", "", "")
        // As an example of the lookup, "EE/G4ABC" splits into "EE" and "G4ABC". "EE" is not a
        // modifier, is 2 characters long and is a key here. So `extractOperatingPrefixOrCallsign`
        // returns "EE" and `resolve` reports Spain.
        add(
            "Spain",
            "", "", "", "", "",
            "EE",
            "", "", "", "", "", "", "", ""
        )

        // Portugal and Portuguese Territories
        add("Azores", "", "")
        add("Madeira", "", "", "", "", "")
        add("Portugal", "", "", "", "", "")

        // Italy and Italian Territories
        add("Sardinia", "", "", "")
        add("Sicily", "", "", "", "", "", "", "")
        add(
            "Italy",
            "", "", "", "", "", "", "",
            "II",
            "", "", "", "", "", "", "", "", "", "", "", "", ""
        )

        // Western Europe
        add("", "", "", "OO", "", "", "", "", "")
        add("Netherlands", "", "", "", "", "", "", "", "", "", "")
        add("Switzerland", "", "", "", "")
        add("Liechtenstein", "", "")
        add("Austria", "", "")
        add("Luxembourg", "", "")
        add("Ireland", "", "", "")
        add("Monaco", "", "")
        add("Andorra", "", "")
        add("San Marino", "", "")
        add("Vatican", "", "")
        add("SMOM", "", "")
        add("Malta", "", "")

        // Nordic Region
        add("Aland Islands", "", "")
        add("Market Reef", "", "")
        add("Finland", "", "", "", "", "")
        add(
            "Sweden",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        )
        add("Svalbard", "", "")
        add("Jan Mayen", "", "")
        add("Norway", "", "", "", "", "", "", "", "", "", "", "", "")
        add("Greenland", "", "", "")
        add("Faroe Islands", "", "")
        add("Denmark", "", "", "", "", "", "")
        add("Iceland", "", "")

        // Baltic Region
        add("Estonia", "", "")
        add("Latvia", "", "")
        add("Lithuania", "", "")
        add("Poland", "", "", "", "", "", "", "")

        // Central Europe
        add("Czech Republic", "", "", "")
        add("Slovakia", "", "")
        add("Hungary", "", "", "")

        // Balkans and South Central Europe
        add("Romania", "", "", "", "", "")
        add("Bulgaria", "", "")
        add("Serbia", "", "", "")
        add("Slovenia", "", "")
        add("Croatia", "", "")
        add("Bosnia", "", "")
        add("North Macedonia", "", "")
        add("Montenegro", "", "")
        add("Albania", "", "")

        // Greek Territories and Greece
        add("Dodecanese", "", "")
        add("Crete", "", "")
        add("Mount Athos", "", "")
        add("Greece", "", "", "", "", "", "")

        // Cyprus
        add("Cyprus", "", "", "", "", "")
        add("UK Sovereign Bases Cyprus", "", "")

        // Former Soviet Union
        add("Moldova", "", "")
        add("Belarus", "", "", "", "")
        add(
            "Ukraine",
            "", "", "", "",
            "UU",
            "", "", "", "", "", "", "", ""
        )
        add("Asiatic Russia", "", "", "", "", "", "", "")
        add("Kaliningrad", "", "", "")
        add(
            "Russia",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "",
            "RR",
            "", "", "", "", "", "", "", "", ""
        )

        // Americas (North, Central, South)
        add("Canada", "", "", "", "", "", "", "", "", "", "", "")
        add("Mexico", "", "", "", "", "", "", "", "", "", "")
        add(
            "Brazil",
            "", "", "PP",
            "", "", "", "", "", "", "",
            "ZZ"
        )
        add("Fernando de Noronha", "", "")
        add("Trindade", "", "")
        add(
            "Argentina",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", ""
        )
        add("Chile", "", "", "", "", "", "", "", "")
        add("Easter Island", "", "")
        add("Juan Fernandez", "", "")
        add("San Felix", "", "")
        add("Uruguay", "", "", "", "")
        add("Paraguay", "", "")
        add("Bolivia", "", "")
        add("Peru", "", "", "", "", "")
        add("Colombia", "", "", "", "", "")
        add("San Andres", "", "")
        add("Venezuela", "", "", "", "", "YY", "")
        add("Ecuador", "", "", "")
        add("Galapagos", "", "", "")
        add("", "", "")
        add("Suriname", "", "")
        add("Costa Rica", "", "", "")
        add("Panama", "", "", "", "", "")
        add("Guatemala", "", "", "")
        add("El Salvador", "", "", "")
        add("Honduras", "", "", "")
        add("Nicaragua", "", "", "")
        add("Belize", "", "")
        add("Cuba", "", "", "", "", "")
        add("Dominican Republic", "", "")
        add("Haiti", "", "HH", "")
        add("Jamaica", "", "")
        add("Barbados", "", "")
        add("Trinidad & Tobago", "", "", "")
        add("Aruba", "", "")
        add("Curacao", "", "")
        add("Bonaire", "", "")
        add("Sint Maarten", "", "")
        add("Bahamas", "", "")

        // East Asia
        add(
            "Japan",
            "", "", "", "", "", "", "",
            "JJ",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            ""
        )
        add("South Korea", "", "", "", "", "", "", "", "", "", "")
        add("North Korea", "", "")
        add(
            "China",
            "", "", "", "", "", "", "", "",
            "", "", "", "", ""
        )
        add("Taiwan", "", "", "", "", "", "", "")
        add("Hong Kong", "", "", "")
        add("Macao", "", "")

        // South and Southeast Asia
        add("India", "", "", "", "", "", "")
        add("Sri Lanka", "", "")
        add("Pakistan", "", "", "", "", "")
        add("Bangladesh", "", "", "")
        add("Thailand", "", "", "")
        add("Malaysia", "", "", "")
        add("Singapore", "", "", "")
        add(
            "Indonesia",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", ""
        )
        add(
            "Philippines",
            "", "", "", "", "", "", "",
            "", "", "", ""
        )
        add("Vietnam", "", "", "")
        add("", "", "", "")

        // Middle East
        add("Turkey", "", "", "", "", "")
        add("", "", "")
        add("Saudi Arabia", "", "", "", "")
        add("", "", "")
        add("Qatar", "", "")
        add("Oman", "", "")

        // Oceania
        add("Australia", "", "", "")
        add("Australian External Territories", "", "")
        add("New Zealand", "", "", "")
        add("", "", "")
        add("Papua New Guinea", "", "")

        // Africa
        add("South Africa", "", "", "", "")
        add("Morocco", "", "", "", "", "", "", "")
        add("Algeria", "", "")
        add("Tunisia", "", "", "")
        add("Egypt", "", "", "", "")
        add("Senegal", "", "")
        add("Ivory Coast", "", "")
        add("Madagascar", "", "")
        add("Mauritius", "", "")
        // This is the last table entry. Any prefix not listed in some `add` call falls through to
        // the "International" result in `resolve`.
        add("Kenya", "", "", "")
    }

    /** Isolates and returns the operating prefix or callsign segment. */
    private fun extractOperatingPrefixOrCallsign(rawCall: String): String {
        // Whitespace is trimmed and everything from the first '-' onward is dropped, then the text
        // is uppercased. For example, " dl1abc-7 " becomes "DL1ABC".
        val clean = rawCall.trim().trim(*charArrayOf()).substringBefore('-').uppercase()
        // Blank input returns an empty segment, which `resolve` turns into "International".
        if (clean.isEmpty()) return ""

        // Reject grid squares and tokens ending in a digit
        if (!clean.contains('/')) {
            // Applies only when there is no slash. A Maidenhead locator such as "JN58" or "JN58TD"
            // is rejected, as is any token ending in a digit, such as "DL1". Both return "" and so
            // resolve to "International". Tokens with a slash never get these checks.
            if (GRID_LOCATOR_REGEX.matches(clean) || clean.last().isDigit()) {
                return ""
            }
            // A slash-free token that passes both checks is used whole. `resolve` then takes up to
            // its first 4 characters as prefix candidates.
            return clean
        }

        // Handle portable notations
        val parts = clean.split(*charArrayOf('/')).filter { it.isNotEmpty() }
        // Only the first two non-empty parts are compared, and any third part is ignored. With
        // fewer than two parts, for example "/DL1ABC", the code falls through and returns the
        // cleaned text with its slash intact.
        if (parts.size >= 2) {
            val p1 = parts[0]
            val p2 = parts[1]

            // Skip the part that is only a portable modifier
            if (p2 in MODIFIERS) return p1
            // The part after the slash is checked before the part before it. So in "W1AW/4", "4"
            // is a modifier and "W1AW" is returned. If both parts are modifiers, the first part
            // wins.
            if (p1 in MODIFIERS) return p2

            // Prefer a short part that is a known prefix
            if (p1.length in 1..4 && PREFIX_MAP.containsKey(p1)) return p1
            // Only parts of 1 to 4 characters count as explicit prefixes, and the first part is
            // preferred when both qualify. If neither qualifies, the shorter part is chosen, and
            // on a tie the first one: "ABCDE/FGHIJK" yields "ABCDE".
            if (p2.length in 1..4 && PREFIX_MAP.containsKey(p2)) return p2

            // Fallback: pick the shorter part
            return if (p1.length <= p2.length) p1 else p2
        }

        // This is reached only when splitting left fewer than two non-empty parts. The returned
        // text may still contain '/', and the prefix lookup then starts with that character.
        return clean
    }

    /** Resolves a callsign by trying the longest matching prefix first. */
    fun resolve(rawCall: String): CountryInfo {
        // The segment comes back already uppercased, so it matches the keys as stored.
        val target = extractOperatingPrefixOrCallsign(rawCall)
        // An empty segment covers blank input, locators, slash-free tokens ending in a digit, and
        // text made only of slashes or a leading '-'.
        if (target.isEmpty()) return CountryInfo("International", "")

        // Longest match wins, capped at 4 characters. For "JJ1ABC" the candidates are "JJ1A",
        // "JJ1", "JJ" and then "J", and the first key found decides. A target shorter than 4
        // characters starts at its own length, so `substring` stays in range.
        for (len in minOf(4, target.length) downTo 1) {
            val prefix = target.substring(0, len)
            // The non-local `return` inside `let` ends `resolve` as soon as any candidate is
            // found. Shorter candidates are then never consulted.
            PREFIX_MAP[prefix]?.let { return it }
        }

        // No leading substring of up to 4 characters matched any key. A new `CountryInfo` is built
        // on every such call.
        return CountryInfo("International", "")
    }

    /** Returns the flag for the given callsign. */
    fun resolveFlag(rawCall: String): String = resolve(rawCall).flag

    /** Returns the country name for the given callsign. */
    fun resolveCountry(rawCall: String): String = resolve(rawCall).country
}
