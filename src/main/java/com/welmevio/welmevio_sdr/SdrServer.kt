package com.welmevio.welmevio_sdr

data class SdrServer(
    val id: String,
    val name: String,
    val country: String,
    val flag: String,
    val host: String,
    val port: Int = 8073,
    val type: SdrType = SdrType.KIWI,
    val password: String = "",
    var isFav: Boolean = false,
    var isCustom: Boolean = false,
    var pingMs: Int = -1,
    var isReachable: Boolean = true,
    var userSlots: String = "",
    var supportedBands: Set<String> = emptySet(), // Stores raw band tags, e.g. "20m", "6m", "PMR446"
    val useHttps: Boolean = false,
    val basePath: String = ""
) {
    // Helper properties to determine emitter capabilities from name/type
    val isAirbandOnly: Boolean
        get() = name.contains("AirBand", true) || name.contains("110-142", true)

    // Checks for HF support (excluding pure VHF/Airband nodes)
    val supportsHf: Boolean
        get() {
            // Airband is checked first, so a node named as airband never counts as HF, even with
            // HF tags in its band list.
            if (isAirbandOnly) return false
            // With no band list, a KIWI node always counts as HF and other types count as HF
            // unless the name contains "2m".
            if (supportedBands.isEmpty()) {
                // Fallback heuristics when no band list is known
                return type == SdrType.KIWI || !name.contains("2m", true)
            }
            val hfTags = setOf("2190m", "630m", "160m", "80m", "60m", "40m", "30m", "20m", "17m", "15m", "12m", "11m CB", "10m")
            // && binds tighter than ||, so a broadcast tag counts as HF only when it does not
            // mention FM; "FM Broadcast" is excluded.
            return supportedBands.any { it in hfTags || it.contains("Broadcast", true) && !it.contains("FM", true) }
        }

    // Checks for VHF/UHF support
    val supportsVhfUhf: Boolean
        get() {
            if (isAirbandOnly) return true
            val vhfTags = setOf("6m", "4m", "2m", "70cm", "23cm", "13cm", "PMR446", "FM Broadcast")
            return supportedBands.any { it in vhfTags }
                || name.contains("VHF", true)
                || name.contains("UHF", true)
                || name.contains("2m", true)
                || name.contains("70cm", true)
                || name.contains("PMR", true)
        }

    // Checks for CB / PMR support
    val supportsCbPmr: Boolean
        get() = supportedBands.contains("11m CB")
            || supportedBands.contains("PMR446")
            || name.contains("CB", true)
            || name.contains("PMR", true)
            || name.contains("11m", true)
            || supportsHf

    // Checks for QO-100 (3cm) satellite support
    val supportsSatQo100: Boolean
        get() = supportedBands.contains("3cm")
            || name.contains("QO-100", true)
            || name.contains("QO100", true)
            || name.contains("Es'Hail", true)

    /**
     * Determines if this SDR supports a specific band tag (e.g., "20m", "11m CB", "AIR", "QO-100")
     */
    fun supportsBandTag(tag: String): Boolean {
        // With no band list, a non-airband KIWI answers only for the tags below, and every other
        // node accepts any tag.
        if (supportedBands.isEmpty()) {
            return if (type == SdrType.KIWI && !isAirbandOnly) {
                setOf("160m", "80m", "60m", "40m", "30m", "20m", "17m", "15m", "12m", "11m CB", "10m").contains(tag)
            } else {
                true
            }
        }
        return when (tag) {
            "QO-100" -> supportsSatQo100
            "AIR" -> isAirbandOnly || supportsVhfUhf || name.contains("Air", true)
            "10m FM" -> supportedBands.contains("10m")
            "11m CB" -> supportedBands.contains("11m CB") || supportedBands.contains("10m") || supportsHf
            else -> supportedBands.contains(tag)
        }
    }

    /**
     * Returns true if the SDR matches the given frequency in kHz.
     */
    fun isFrequencyCompatible(freqKhz: Double): Boolean {
        // Thresholds are in kHz: 10_000_000 kHz is 10 GHz and 50_000 kHz is 50 MHz. For example,
        // 145_500 goes to the VHF/UHF check and 7_110 to the HF check.
        return when {
            freqKhz >= 10_000_000.0 -> supportsSatQo100
            freqKhz >= 50_000.0 -> supportsVhfUhf
            else -> supportsHf
        }
    }

    /**
     * Returns the default frequency in kHz and mode for this emitter.
     */
    fun getDefaultFrequencyAndMode(): Pair<Double, String> {
        // The first match wins, so an airband node gets 121.5 MHz AM before any band tag is looked
        // at.
        return when {
            isAirbandOnly -> Pair(121_500.0, "AM")
            supportsSatQo100 && !supportsHf && !supportsVhfUhf -> Pair(10_489_650.0, "USB")
            !supportsHf && supportedBands.contains("2m") -> Pair(145_500.0, "FM")
            !supportsHf && supportedBands.contains("70cm") -> Pair(433_500.0, "FM")
            !supportsHf && supportedBands.contains("PMR446") -> Pair(446_006.25, "FM")
            !supportsHf && supportedBands.contains("6m") -> Pair(50_150.0, "USB")
            else -> Pair(7_110.0, "LSB")
        }
    }

    /**
     * The first match wins. An airband-only node skips the first branch because supportsHf is
     * false, and it reaches "AIRBAND" before "VHF/UHF".
     */
    val categoryBadge: String
        get() = when {
            supportsHf && supportsVhfUhf -> "HF+V/U"
            supportsSatQo100 && !supportsHf -> "QO-100"
            isAirbandOnly -> "AIRBAND"
            supportsVhfUhf && !supportsHf -> "VHF/UHF"
            else -> "HF 0-30M"
        }
}
