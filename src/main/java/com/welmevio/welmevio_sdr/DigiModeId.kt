/*
 * Lists each supported decoding mode together with its display text (title, category, icon and
 * description) and its default tuning: frequency in kHz, a demodulation mode string and bandwidth
 * in Hz. DigiModesEngine switches on these constants to route audio, and TDOA is the one constant
 * that gets no PCM there.
 */
package com.welmevio.welmevio_sdr

enum class DigiModeId(
    val title: String,
    val category: String,
    val icon: String,
    val defaultFreqKhz: Double,
    val defaultMode: String,
    val defaultBwHz: Int,
    val desc: String
) {
    /**
     * Constructor order is title, category, icon, frequency in kHz, mode, bandwidth in Hz,
     * description. For example, 14085.0 kHz is 14.085 MHz.
     */
    RTTY         ("RTTY 45.45",      "Amateur Digi",       "📠", 14085.0,  "USB", 2700,  "Baudot radioteletype 170 Hz"),
    PSK31        ("PSK31",           "Amateur Digi",       "⌨️", 14070.0,  "USB", 2400,  "Keyboard-to-keyboard BPSK 31.25"),
    SSTV         ("SSTV Image",      "Amateur / ISS",      "📺", 14230.0,  "USB", 3000,  "Analog slow-scan TV (M1/S1/R36/PD)"),
    STEGO        ("Stego Pirate",    "Clandestine",        "🕵️‍♂️", 6290.0,   "AM",  6000,  "Hidden spectrogram images in pirate music"),
    OTHR         ("OTH Radar",       "Military Intelligence", "⚡", 14150.0, "USB", 15000, "Kontayner, PLUTO & Ghadir classifier"),
    TDOA         ("TDoA Map",        "Geolocation",        "🗺️", 7110.0,   "USB", 3000,  "Multilateration transmitter locator"),
    WSPR         ("WSPR Radar",      "Propagation",        "📡", 14095.6,  "USB", 2400,  "Weak signal beacons & km/Watt"),
    APRS         ("APRS AX.25",      "VHF Packet",         "📍", 144800.0, "FM",  12500, "GPS beacons & weather 1200 Bd"),
    WEFAX        ("WEFAX Weather",   "Maritime",           "🌊", 7878.1,   "USB", 3000,  "DWD Hamburg & Northwood GYA"),
    HF_DSC       ("HF DSC GMDSS",    "Maritime",           "🚢", 8412.8,   "USB", 2400,  "Ocean ships MMSI & distress 100 Bd"),
    DWD_SYNOP    ("DWD SYNOP 24/7",  "Weather 24/7",       "🌦️", 7644.0,   "USB", 2700,  "Pinneberg 50 Bd & SYNOP decoder"),
    NAVTEX       ("NAVTEX 518k",     "Maritime",           "🚢", 518.0,    "USB", 500,   "GMDSS alerts & safety 100 Bd"),
    ACARS        ("ACARS VHF",       "Aviation",           "✈️", 131525.0, "AM",  10000, "Airliner telemetry data 2400 Bd"),
    DCF77        ("DCF77 77.5k",     "VLF Time",           "🕰️", 77.5,     "AM",  1000,  "European atomic time signal")
}
