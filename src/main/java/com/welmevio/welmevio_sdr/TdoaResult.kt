/*
 * Bundles one location estimate with its coordinates, confidence radius, nearest place name,
 * contributing sensors and pair delays, plus optional QSO stations, tracked nodes and pass
 * metadata.
 */
package com.welmevio.welmevio_sdr

data class TdoaResult(
    val estimatedLat: Double,
    val estimatedLon: Double,
    val confidenceRadiusKm: Double,
    val nearestLocation: String,
    val activeSensors: List<TdoaReceiver>,
    val pairsData: List<PairDelayInfo>,
    val qsoStations: List<StationQsoLocation> = emptyList(),
    val trackedQsoNodes: List<TrackedQsoStation> = emptyList(),
    val passNumber: Int = 1,
    val calibratedBeaconName: String = "",
    val verifiedAudioSummary: String = ""
) {
    /**
     * Computed on each read from activeSensors, so it always matches that list's size.
     */
    val activeSensorsCount: Int get() = activeSensors.size
}
