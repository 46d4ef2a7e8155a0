/*
 * Lists the three receiver kinds, each with an uppercase label; KIWI changes SdrServer's band
 * fallbacks.
 */
package com.welmevio.welmevio_sdr

enum class SdrType(val label: String) { KIWI("KIWISDR"), OPENWEBRX("OPENWEBRX"), WEBSDR("WEBSDR") }
