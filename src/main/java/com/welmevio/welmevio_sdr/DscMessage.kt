/*
 * Holds one DSC message as a data record of time, format, category, sender and target fields, with
 * coordinates and telecommand empty unless given.
 */
package com.welmevio.welmevio_sdr

import java.util.UUID

/**
 * Data-class equality covers every field, including id, so two messages built with the same
 * content but default random ids compare unequal.
 */
data class DscMessage(
    /** Defaults to a random UUID. */
    val id: String = UUID.randomUUID().toString(),
    val utcTime: String,
    val formatSpec: String,
    val category: String,
    val categoryColorHex: Long,
    val senderMmsi: String,
    val senderFlag: String,
    val senderCountry: String,
    val senderType: String,
    val targetMmsi: String,
    val targetFlag: String,
    val targetCountry: String,
    val coordinates: String = "",
    val telecommand: String = "",
)
