package com.welmevio.welmevio_sdr

/**
 * Where the TDoA console looks for a transmitter: the solver's grid box (minLat..maxLat,
 * minLon..maxLon), the map centre, and the receiver regions (TdoaReceiver.regionRegionId 1..6)
 * picked first so that they surround the target.
 */
enum class TdoaTargetRegion(
    val regionCode: String,
    val flag: String,
    val label: String,
    val centerLat: Double,
    val centerLon: Double,
    val minLat: Double,
    val maxLat: Double,
    val minLon: Double,
    val maxLon: Double,
    val preferredRegions: List<Int>
) {
    ALL_EUROPE("ALL_EUROPE", "🇪🇺", "Europe", 48.0, 8.0, 34.0, 66.0, -12.0, 36.0, listOf(1, 2, 3, 4, 5, 6)),
    SPM_FR(TdoaEngine.REGION_SPM_FR, "🇵🇲", "St-Pierre", 46.78, -56.18, 40.0, 53.0, -66.0, -46.0, listOf(2, 1, 6, 5)),
    REYKJAVIK_IS(TdoaEngine.REGION_REYKJAVIK_IS, "🇮🇸", "Islande", 64.13, -21.9, 60.0, 68.0, -28.0, -12.0, listOf(2, 5, 1, 3)),
    BARROW_AK(TdoaEngine.REGION_BARROW_AK, "🇺🇸", "Alaska", 71.29, -156.79, 64.0, 74.0, -170.0, -140.0, listOf(5, 2, 4))
}
