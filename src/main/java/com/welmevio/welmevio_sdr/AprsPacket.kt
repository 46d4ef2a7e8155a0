/*
 * One decoded packet; position fields default to null.
 */
package com.welmevio.welmevio_sdr

data class AprsPacket(
    val time: String,
    val sourceCall: String,
    val dest: String,
    val payload: String,
    val lat: Double? = null,
    val lon: Double? = null
)
