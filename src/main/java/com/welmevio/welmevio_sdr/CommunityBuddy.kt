/*
 * Immutable record of one community station: call, state, tg, net, receiving, position, ver.
 */
package com.welmevio.welmevio_sdr

data class CommunityBuddy(
    val call: String, val state: String, val tg: Int, val net: String,
    val receiving: String, val lat: Double, val lon: Double, val ver: String
)
