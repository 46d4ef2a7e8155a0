package com.welmevio.welmevio_sdr

/**
 * Détail de diagnostic pour un récepteur donné : écart entre le délai théorique
 * (déduit de la distance au QRZ) et le délai mesuré.
 */
data class ReceiverDiscrepancyDetail(
    val rxName:                String,    // nom du récepteur
    val rxFlag:                String,    // emoji flag du récepteur (e.g. "🇬🇧")
    val distanceToQrzKm:       Double,    // distance au QRZ en km
    val theoreticalDelayUs:    Double,    // délai théorique en microsecondes (µs)
    val measuredDelayUs:       Double,    // délai mesuré en microsecondes (µs)
    val errorUs:               Double,    // erreur de délai (en µs)
    val errorDistanceKm:       Double,    // erreur convertie en distance (km)
    val correlationQuality:    Double,    // qualité de corrélation
    val primaryCause:          String     // cause principale diagnostiquée
)
