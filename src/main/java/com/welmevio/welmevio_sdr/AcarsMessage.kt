/*
 * Holds one decoded message's timestamp, flight, registration, label and text.
 */
package com.welmevio.welmevio_sdr

data class AcarsMessage(
    val time: String,
    val flightNum: String,
    val aircraftReg: String,
    val label: String,
    val blockText: String
)
