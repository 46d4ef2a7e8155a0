/*
 * Lists the selectable colour schemes for rendering received charts, each carrying a display label
 * and an icon.
 */
package com.welmevio.welmevio_sdr

// --- WEFAX RENDERING PALETTES ---
enum class WefaxPalette(val label: String, val icon: String) {
    BW("Original B&W", "⚪"),
    MARINE("Marine Parchment", "🌊"),
    BLUEPRINT("Blueprint Ocean", "🔷"),
    SATELLITE("Thermal IR", "🛰️"),
    RADAR("Weather Radar", "🟢")
}
