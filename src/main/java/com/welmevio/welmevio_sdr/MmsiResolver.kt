/*
 * Turns an MMSI string into a display triple of flag, country and category by taking a three-digit
 * MID from a position set by the number's leading zeros. The MID is looked up in a fixed table
 * that is built once, when the object is first used, and never changes, so calls share no mutable
 * state. Input is trimmed, then checked for length, then sent to one of three prefix branches.
 * Each branch falls back to its own generic label when the MID has no entry.
 */
package com.welmevio.welmevio_sdr

object MmsiResolver {
    // Maritime Identification Digits -> (country, flag emoji)
    private val MID_MAP = mapOf(
        201 to Pair("Albania", "🇦🇱"),
        205 to Pair("Belgium", "🇧🇪"),
        207 to Pair("Bulgaria", "🇧🇬"),
        209 to Pair("Cyprus", "🇨🇾"),
        210 to Pair("Cyprus", "🇨🇾"),
        211 to Pair("Germany", "🇩🇪"),
        212 to Pair("Cyprus", "🇨🇾"),
        215 to Pair("Malta", "🇲🇹"),
        218 to Pair("Germany", "🇩🇪"),
        219 to Pair("Denmark", "🇩🇰"),
        220 to Pair("Denmark", "🇩🇰"),
        224 to Pair("Spain", "🇪🇸"),
        225 to Pair("Spain", "🇪🇸"),
        226 to Pair("France", "🇫🇷"),
        227 to Pair("France", "🇫🇷"),
        228 to Pair("France", "🇫🇷"),
        229 to Pair("Malta", "🇲🇹"),
        230 to Pair("Finland", "🇫🇮"),
        231 to Pair("Faroe Is.", "🇫🇴"),
        232 to Pair("United Kingdom", "🇬🇧"),
        233 to Pair("United Kingdom", "🇬🇧"),
        234 to Pair("United Kingdom", "🇬🇧"),
        235 to Pair("United Kingdom", "🇬🇧"),
        236 to Pair("Gibraltar", "🇬🇮"),
        237 to Pair("Greece", "🇬🇷"),
        238 to Pair("Croatia", "🇭🇷"),
        239 to Pair("Greece", "🇬🇷"),
        240 to Pair("Greece", "🇬🇷"),
        241 to Pair("Greece", "🇬🇷"),
        242 to Pair("Morocco", "🇲🇦"),
        244 to Pair("Netherlands", "🇳🇱"),
        245 to Pair("Netherlands", "🇳🇱"),
        246 to Pair("Netherlands", "🇳🇱"),
        247 to Pair("Italy", "🇮🇹"),
        248 to Pair("Malta", "🇲🇹"),
        249 to Pair("Malta", "🇲🇹"),
        250 to Pair("Ireland", "🇮🇪"),
        251 to Pair("Iceland", "🇮🇸"),
        255 to Pair("Madeira", "🇵🇹"),
        256 to Pair("Malta", "🇲🇹"),
        257 to Pair("Norway", "🇳🇴"),
        258 to Pair("Norway", "🇳🇴"),
        259 to Pair("Norway", "🇳🇴"),
        261 to Pair("Poland", "🇵🇱"),
        263 to Pair("Portugal", "🇵🇹"),
        264 to Pair("Romania", "🇷🇴"),
        265 to Pair("Sweden", "🇸🇪"),
        266 to Pair("Sweden", "🇸🇪"),
        269 to Pair("Switzerland", "🇨🇭"),
        271 to Pair("Turkey", "🇹🇷"),
        272 to Pair("Ukraine", "🇺🇦"),
        273 to Pair("Russia", "🇷🇺"),
        275 to Pair("Latvia", "🇱🇻"),
        276 to Pair("Estonia", "🇪🇪"),
        277 to Pair("Lithuania", "🇱🇹"),
        303 to Pair("Alaska", "🇺🇸"),
        306 to Pair("Curacao", "🇨🇼"),
        308 to Pair("Bahamas", "🇧🇸"),
        309 to Pair("Bahamas", "🇧🇸"),
        310 to Pair("Bermuda", "🇧🇲"),
        311 to Pair("Bahamas", "🇧🇸"),
        316 to Pair("Canada", "🇨🇦"),
        319 to Pair("Cayman Is.", "🇰🇾"),
        338 to Pair("USA", "🇺🇸"),
        345 to Pair("Mexico", "🇲🇽"),
        351 to Pair("Panama", "🇵🇦"),
        352 to Pair("Panama", "🇵🇦"),
        353 to Pair("Panama", "🇵🇦"),
        354 to Pair("Panama", "🇵🇦"),
        355 to Pair("Panama", "🇵🇦"),
        356 to Pair("Panama", "🇵🇦"),
        357 to Pair("Panama", "🇵🇦"),
        366 to Pair("USA", "🇺🇸"),
        367 to Pair("USA", "🇺🇸"),
        368 to Pair("USA", "🇺🇸"),
        369 to Pair("USA", "🇺🇸"),
        370 to Pair("Panama", "🇵🇦"),
        371 to Pair("Panama", "🇵🇦"),
        372 to Pair("Panama", "🇵🇦"),
        373 to Pair("Panama", "🇵🇦"),
        374 to Pair("Panama", "🇵🇦"),
        403 to Pair("Saudi Arabia", "🇸🇦"),
        412 to Pair("China", "🇨🇳"),
        413 to Pair("China", "🇨🇳"),
        416 to Pair("Taiwan", "🇹🇼"),
        419 to Pair("India", "🇮🇳"),
        428 to Pair("Israel", "🇮🇱"),
        431 to Pair("Japan", "🇯🇵"),
        432 to Pair("Japan", "🇯🇵"),
        440 to Pair("South Korea", "🇰🇷"),
        441 to Pair("South Korea", "🇰🇷"),
        477 to Pair("Hong Kong", "🇭🇰"),
        503 to Pair("Australia", "🇦🇺"),
        512 to Pair("New Zealand", "🇳🇿"),
        525 to Pair("Indonesia", "🇮🇩"),
        533 to Pair("Malaysia", "🇲🇾"),
        538 to Pair("Marshall Is.", "🇲🇭"),
        548 to Pair("Philippines", "🇵🇭"),
        563 to Pair("Singapore", "🇸🇬"),
        564 to Pair("Singapore", "🇸🇬"),
        565 to Pair("Singapore", "🇸🇬"),
        566 to Pair("Singapore", "🇸🇬"),
        601 to Pair("South Africa", "🇿🇦"),
        622 to Pair("Egypt", "🇪🇬"),
        636 to Pair("Liberia", "🇱🇷"),
        637 to Pair("Liberia", "🇱🇷"),
        701 to Pair("Argentina", "🇦🇷"),
        710 to Pair("Brazil", "🇧🇷"),
        725 to Pair("Chile", "🇨🇱")
    )

    /**
     * Result order is (flag, country, category), and the flag comes first. Callers that
     * destructure it must follow that order. In every fallback the country slot holds a generic
     * label such as "Coast Station" rather than a country.
     */
    fun resolveMmsi(mmsi: String): Triple<String, String, String> {
        val clean = mmsi.trim()
        // Inputs shorter than 9 characters get the generic triple. Longer inputs are not rejected,
        // and only their leading digits are read. The length check also keeps every substring
        // below in range, since the widest one ends at index 5.
        if (clean.length < 9) return Triple("🌊", "International", "Vessel")
        
        return when {
            // This branch must stay ahead of the single-"0" branch, because every "00" string also
            // starts with "0". Swapped, coast stations would be reported as ship groups. Example:
            // "002320001" gives the MID from substring(2, 5) = "232", which yields United Kingdom
            // and Coast Station.
            clean.startsWith("00") -> {
                // Non-digit characters make toIntOrNull return null, and 0 has no table entry, so
                // malformed MIDs reach the fallback instead of throwing.
                val mid = clean.substring(2, 5).toIntOrNull() ?: 0
                val (country, flag) = MID_MAP[mid] ?: Pair("Coast Station", "🗼")
                Triple(flag, country, "Coast Station")
            }
            // Example: "023201234" gives the MID from substring(1, 4) = "232", which yields United
            // Kingdom and Ship Group.
            clean.startsWith("0") -> {
                val mid = clean.substring(1, 4).toIntOrNull() ?: 0
                val (country, flag) = MID_MAP[mid] ?: Pair("Group Call", "🚢")
                Triple(flag, country, "Ship Group")
            }
            else -> {
                // Example: "366123456" gives the MID "366", which yields USA and Vessel. A MID
                // that is not in the table, such as "999", yields "Maritime" as the country.
                val mid = clean.substring(0, 3).toIntOrNull() ?: 0
                val (country, flag) = MID_MAP[mid] ?: Pair("Maritime", "🚢")
                Triple(flag, country, "Vessel")
            }
        }
    }
}
