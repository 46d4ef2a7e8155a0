/*
 * Enumerates the decoder modes, and each entry carries a full label string and a shorter label
 * string.
 */
package com.welmevio.welmevio_sdr

// --- MODES DE DÉCODAGE ---
enum class DecoderMode(val label: String, val shortLabel: String) {
    OFF("DECODER OFF", "OFF"),
    CW_SINGLE("CW MONO (800Hz PITCH)", "CW 800Hz"),
    CW_SKIMMER("CW SKIMMER (MULTI)", "CW SKIM"),
    FT8("FT8 NATIVE (15s)", "FT8"),
    FT4("FT4 NATIVE (7.5s)", "FT4"),
    FT23("FT23 NATIVE (3.75s)", "FT23")
}
