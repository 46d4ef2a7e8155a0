package com.welmevio.welmevio_sdr

import java.util.UUID

/**
 * Each instance gets a random UUID id unless one is passed, and lastSeenMs defaults to creation
 * time; equality covers every field.
 */
data class RttyStation(
    val id: String = UUID.randomUUID().toString(),
    val audioHz: Int,          // Fréquence audio absolue
    var rfFreqKhz: Double,     // Fréquence RF
    val baudRate: Float,       // Vitesse de modulation
    val shiftHz: Int,          // Écart Mark/Space
    var signalDbm: Int = -120, // Puissance du signal
    var snrDb: Int = 0,        // Rapport Signal/Bruit
    var text: String = "",     // Texte capturé
    var callsign: String = "", // Indicatif radio
    var isGateOpen: Boolean = false, // État de la porte
    var lastSeenMs: Long = System.currentTimeMillis()
)
