/*
 * Immutable value pairing a country name with its flag string.
 */
package com.welmevio.welmevio_sdr

data class CountryInfo(val country: String, val flag: String)
