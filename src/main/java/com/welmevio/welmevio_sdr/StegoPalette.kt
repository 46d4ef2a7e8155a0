/*
 * Enumerates five color palettes, each pairing a display label with an emoji icon.
 */
package com.welmevio.welmevio_sdr

enum class StegoPalette(val label: String, val icon: String) {
    CYBER_CYAN("Cyber Cyan", "🔷"),
    MATRIX_GREEN("Matrix Green", "🟢"),
    SOLAR_GOLD("Solar Gold", "☀️"),
    INFRARED("Infrared", "🔥"),
    MONOCHROME("High Contrast B&W", "⚪")
}
