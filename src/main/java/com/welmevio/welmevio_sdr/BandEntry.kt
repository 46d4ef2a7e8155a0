package com.welmevio.welmevio_sdr

/** A named frequency preset with its tag and demodulation mode. */
data class BandEntry(val tag: String, val label: String, val freqKhz: Double, val mode: String)
