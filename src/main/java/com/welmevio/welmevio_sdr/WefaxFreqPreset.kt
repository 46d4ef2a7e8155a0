package com.welmevio.welmevio_sdr

// --- WEFAX FREQUENCY PRESETS BANKS (DIAL FREQUENCIES FOR USB MODE) ---
data class WefaxFreqPreset(
    val stationId: String,
    val stationTitle: String,
    val flag: String,
    val publishedKhz: Double,
    val usbDialKhz: Double = (Math.round((publishedKhz - WefaxScheduleDatabase.DIAL_OFFSET_KHZ) * 10.0) / 10.0)
)
