/*
 * Catalogue of SSTV modes as immutable SstvMode timing records holding image size, colour format,
 * per-channel scan time, sync and porch lengths, each channel's start offset within a line, total
 * line time and per-pixel time, all in seconds. Martin, Scottie and Robot records are built by
 * direct positional constructor calls, while PD, Wraase and Pasokon records come from private
 * factories that derive offsets and line time from a few inputs. VIS_MAP keys masked VIS codes to
 * modes for fromVisCode, and ALL is the list findByName searches.
 */
package com.welmevio.welmevio_sdr

import java.util.Locale

object SstvModes {
    const val VIS_BIT_SIZE = 0.030
    const val VIS_START_OFFSET = 0.610
    const val HDR_SIZE = 0.640
    const val HDR_WINDOW_SIZE = 0.010

    const val LEADER_OFFSET = 0.310
    const val BREAK_OFFSET = 0.300

    // --- MARTIN ---
    val M1 = SstvMode("Martin 1", SstvColorFormat.GBR, 320, 256, 0.146432, 0.004862, 0.000572, 0.000572, 0.0, 0.0, 3, 0, listOf(0.004862+0.000572, 0.004862+0.000572+(0.146432+0.000572), 0.004862+0.000572+2*(0.146432+0.000572)), 0.004862+0.000572+3*(0.146432+0.000572), 0.146432/320.0, 0.0, 2.34, false, false, false, false)
    val M2 = SstvMode("Martin 2", SstvColorFormat.GBR, 320, 256, 0.073216, 0.004862, 0.000572, 0.000572, 0.0, 0.0, 3, 0, listOf(0.004862+0.000572, 0.004862+0.000572+(0.073216+0.000572), 0.004862+0.000572+2*(0.073216+0.000572)), 0.004862+0.000572+3*(0.073216+0.000572), 0.073216/320.0, 0.0, 4.68, false, false, false, false)
    val M3 = SstvMode("Martin 3", SstvColorFormat.GBR, 320, 128, 0.146432, 0.004862, 0.000572, 0.000572, 0.0, 0.0, 3, 0, listOf(0.004862+0.000572, 0.004862+0.000572+(0.146432+0.000572), 0.004862+0.000572+2*(0.146432+0.000572)), 0.004862+0.000572+3*(0.146432+0.000572), 0.146432/320.0, 0.0, 2.34, false, false, false, false)
    val M4 = SstvMode("Martin 4", SstvColorFormat.GBR, 320, 128, 0.073216, 0.004862, 0.000572, 0.000572, 0.0, 0.0, 3, 0, listOf(0.004862+0.000572, 0.004862+0.000572+(0.073216+0.000572), 0.004862+0.000572+2*(0.073216+0.000572)), 0.004862+0.000572+3*(0.073216+0.000572), 0.073216/320.0, 0.0, 4.68, false, false, false, false)

    // --- SCOTTIE ---
    val S1 = SstvMode("Scottie 1", SstvColorFormat.GBR, 320, 256, 0.138240, 0.009000, 0.001500, 0.001500, 0.0, 0.0, 3, 2, listOf(0.009+0.001500+(0.138240+0.001500), 0.009+0.001500+2*(0.138240+0.001500), 0.009+0.001500), 0.009+3*(0.138240+0.001500), 0.138240/320.0, 0.0, 2.48, true, false, false, false)
    val S2 = SstvMode("Scottie 2", SstvColorFormat.GBR, 320, 256, 0.088064, 0.009000, 0.001500, 0.001500, 0.0, 0.0, 3, 2, listOf(0.009+0.001500+(0.088064+0.001500), 0.009+0.001500+2*(0.088064+0.001500), 0.009+0.001500), 0.009+3*(0.088064+0.001500), 0.088064/320.0, 0.0, 3.82, true, false, false, false)
    val S3 = SstvMode("Scottie 3", SstvColorFormat.GBR, 320, 128, 0.138240, 0.009000, 0.001500, 0.001500, 0.0, 0.0, 3, 2, listOf(0.009+0.001500+(0.138240+0.001500), 0.009+0.001500+2*(0.138240+0.001500), 0.009+0.001500), 0.009+3*(0.138240+0.001500), 0.138240/320.0, 0.0, 2.48, true, false, false, false)
    val S4 = SstvMode("Scottie 4", SstvColorFormat.GBR, 320, 128, 0.088064, 0.009000, 0.001500, 0.001500, 0.0, 0.0, 3, 2, listOf(0.009+0.001500+(0.088064+0.001500), 0.009+0.001500+2*(0.088064+0.001500), 0.009+0.001500), 0.009+3*(0.088064+0.001500), 0.088064/320.0, 0.0, 3.82, true, false, false, false)
    val SDX = SstvMode("Scottie DX", SstvColorFormat.GBR, 320, 256, 0.345600, 0.009000, 0.001500, 0.001500, 0.0, 0.0, 3, 2, listOf(0.009+0.001500+(0.345600+0.001500), 0.009+0.001500+2*(0.345600+0.001500), 0.009+0.001500), 0.009+3*(0.345600+0.001500), 0.345600/320.0, 0.0, 0.98, true, false, false, false)

    // --- ROBOT YUV ---
    val R12 = SstvMode("Robot 12", SstvColorFormat.YUV, 160, 120, 0.060, 0.007, 0.003, 0.0, 0.0, 0.030, 2, 0, listOf(0.007+0.003, 0.007+0.003+0.060), 0.007+0.003+0.060+0.030, 0.060/160.0, 0.030/160.0, 6.50, false, true, true, false)
    /**
     * The second offset adds the first scan, separator pulse and separator porch: 0.012 + 0.0925 +
     * 0.0015 = 0.106, and the half-length chroma scan brings the line to 0.150. Half pixel time is
     * 0.044/320.
     */
    val R36 = SstvMode("Robot 36", SstvColorFormat.YUV, 320, 240, 0.088, 0.009, 0.003, 0.0045, 0.0015, 0.044, 2, 0, listOf(0.009+0.003, 0.009+0.003+(0.088+0.0045)+0.0015), 0.009+0.003+(0.088+0.0045)+0.0015+0.044, 0.088/320.0, 0.044/320.0, 7.70, false, true, true, false)
    val R72 = SstvMode("Robot 72", SstvColorFormat.YUV, 320, 240, 0.138, 0.009, 0.003, 0.0045, 0.0015, 0.069, 3, 0, listOf(0.009+0.003, 0.009+0.003+(0.138+0.0045)+0.0015, 0.009+0.003+(0.138+0.0045)+0.0015+(0.069+0.0045)+0.0015), 0.009+0.003+(0.138+0.0045)+0.0015+(0.069+0.0045)+0.0015+0.069, 0.138/320.0, 0.069/320.0, 4.88, false, true, false, false)
    /**
     * Line time is sync, porch and one and a half scans, 0.012 + 0.132 = 0.144, rather than a sum
     * of the listed offsets.
     */
    val R24 = SstvMode("Robot 24", SstvColorFormat.YUV, 160, 120, 0.088, 0.009, 0.003, 0.0, 0.0, 0.044, 2, 0, listOf(0.009+0.003, 0.009+0.003+0.088), 0.009+0.003+1.5*0.088, 0.088/160.0, 0.044/160.0, 6.00, false, true, true, false)

    // --- ROBOT B/W ---
    val R8_BW = SstvMode("Robot 8 BW", SstvColorFormat.BW, 160, 120, 0.060, 0.007, 0.0, 0.0, 0.0, 0.0, 1, 0, listOf(0.007), 0.067, 0.060/160.0, 0.0, 4.00, false, false, false, false)
    val R12_BW = SstvMode("Robot 12 BW", SstvColorFormat.BW, 160, 128, 0.093, 0.007, 0.0, 0.0, 0.0, 0.0, 1, 0, listOf(0.007), 0.100, 0.093/160.0, 0.0, 3.50, false, false, false, false)
    val R24_BW = SstvMode("Robot 24 BW", SstvColorFormat.BW, 320, 240, 0.093, 0.007, 0.0, 0.0, 0.0, 0.0, 1, 0, listOf(0.007), 0.100, 0.093/320.0, 0.0, 3.50, false, false, false, false)
    val R36_BW = SstvMode("Robot 36 BW", SstvColorFormat.BW, 320, 240, 0.138, 0.012, 0.0, 0.0, 0.0, 0.0, 1, 0, listOf(0.012), 0.150, 0.138/320.0, 0.0, 3.00, false, false, false, false)

    // --- PD FAMILY ---
    val PD50 = createPdMode("PD 50", 320, 256, 0.091520, 2.00)
    val PD90 = createPdMode("PD 90", 320, 256, 0.170240, 2.00)
    val PD120 = createPdMode("PD 120", 640, 496, 0.121600, 2.00)
    val PD160 = createPdMode("PD 160", 512, 400, 0.195584, 2.00)
    val PD180 = createPdMode("PD 180", 640, 496, 0.183040, 2.00)
    val PD240 = createPdMode("PD 240", 640, 496, 0.244480, 2.00)
    val PD290 = createPdMode("PD 290", 800, 616, 0.228800, 2.00)

    // --- WRAASE SC2 ---
    val SC2_60 = createWraaseSc2Mode("Wraase SC2-60", 0.078128)
    val SC2_120 = createWraaseSc2Mode("Wraase SC2-120", 0.156500)
    val SC2_180 = createWraaseSc2Mode("Wraase SC2-180", 0.235000)

    // --- PASOKON ---
    val P3 = createPasokonMode("Pasokon P3", 0.133333, 0.005208, 0.001042, 2.00)
    val P5 = createPasokonMode("Pasokon P5", 0.200000, 0.007813, 0.001563, 2.00)
    val P7 = createPasokonMode("Pasokon P7", 0.266666, 0.010417, 0.002083, 2.00)

    /**
     * Four scans sit back to back with no porch between them after a 20 ms sync and 2.08 ms porch.
     * PD50 gives offsets 0.02208, 0.1136, 0.20512, 0.29664 and line time 0.38816. The trailing
     * positional flag is true here and false in every other row.
     */
    private fun createPdMode(name: String, width: Int, height: Int, scanSec: Double, windowFactor: Double): SstvMode {
        val syncP = 0.020
        val syncPo = 0.00208
        val offsets = listOf(
            syncP + syncPo,
            syncP + syncPo + scanSec,
            syncP + syncPo + 2 * scanSec,
            syncP + syncPo + 3 * scanSec
        )
        val total = syncP + syncPo + 4 * scanSec
        return SstvMode(
            name,
            SstvColorFormat.PD,
            width,
            height,
            scanSec,
            syncP,
            syncPo,
            0.0,
            0.0,
            0.0,
            4,
            0,
            offsets,
            total,
            scanSec / width,
            0.0,
            windowFactor,
            true,
            false,
            false,
            true
        )
    }

    /**
     * Three back-to-back scans after sync and porch: SC2-60 gives 0.0060225, 0.0841505, 0.1622785
     * and line time 0.2404065. Width is fixed at 320, so pixel time divides by 320.
     */
    private fun createWraaseSc2Mode(name: String, scanSec: Double): SstvMode {
        val syncP = 0.0055225
        val syncPo = 0.000500
        val offsets = listOf(
            syncP + syncPo,
            syncP + syncPo + scanSec,
            syncP + syncPo + 2 * scanSec
        )
        val total = syncP + syncPo + 3 * scanSec
        return SstvMode(
            name = name,
            colorFormat = SstvColorFormat.RGB,
            width = 320,
            height = 256,
            scanTimeSec = scanSec,
            syncPulseSec = syncP,
            syncPorchSec = syncPo,
            sepPulseSec = 0.0,
            sepPorchSec = 0.0,
            halfScanTimeSec = 0.0,
            chanCount = 3,
            chanSync = 0,
            chanOffsetsSec = offsets,
            lineTimeSec = total,
            pixelTimeSec = scanSec / 320.0,
            halfPixelTimeSec = 0.0,
            windowFactor = 2.34,
            hasStartSync = false,
            hasHalfScan = false,
            hasAltScan = false
        )
    }

    /**
     * A porch precedes each scan, so channel n starts after n+1 porches: P3 gives 0.00625,
     * 0.140625, 0.275, and line time adds a fourth porch, 0.409375.
     */
    private fun createPasokonMode(name: String, scanSec: Double, syncSec: Double, porchSec: Double, windowFactor: Double): SstvMode {
        val offsets = listOf(
            syncSec + porchSec,
            syncSec + porchSec * 2 + scanSec,
            syncSec + porchSec * 3 + scanSec * 2
        )
        val total = syncSec + porchSec * 4 + scanSec * 3
        return SstvMode(
            name = name,
            colorFormat = SstvColorFormat.RGB,
            width = 640,
            height = 496,
            scanTimeSec = scanSec,
            syncPulseSec = syncSec,
            syncPorchSec = porchSec,
            sepPulseSec = 0.0,
            sepPorchSec = porchSec,
            halfScanTimeSec = 0.0,
            chanCount = 3,
            chanSync = 0,
            chanOffsetsSec = offsets,
            lineTimeSec = total,
            pixelTimeSec = scanSec / 640.0,
            halfPixelTimeSec = 0.0,
            windowFactor = windowFactor,
            hasStartSync = false,
            hasHalfScan = false,
            hasAltScan = false
        )
    }

    /**
     * Object properties initialise in declaration order, so this map and ALL must stay below every
     * mode they reference or they would hold nulls.
     */
    val VIS_MAP: Map<Int, SstvMode> = mapOf(
        0 to R12,
        2 to R8_BW,
        4 to R24,
        6 to R12_BW,
        8 to R36,
        10 to R24_BW,
        12 to R72,
        14 to R36_BW,
        32 to M4,
        36 to M3,
        40 to M2,
        44 to M1,
        47 to SC2_120,
        48 to S4,
        51 to SC2_60,
        52 to S3,
        55 to SC2_180,
        56 to S2,
        60 to S1,
        76 to SDX,
        93 to PD50,
        94 to PD290,
        95 to PD120,
        96 to PD180,
        97 to PD240,
        98 to PD160,
        99 to PD90,
        113 to P3,
        114 to P5,
        115 to P7
    )

    val ALL: List<SstvMode> = listOf(
        M1, M2, M3, M4, S1, S2, S3, S4, SDX, R36, R72, R24, R12, R8_BW, R12_BW, R24_BW, R36_BW,
        PD50, PD90, PD120, PD160, PD180, PD240, PD290,
        SC2_60, SC2_120, SC2_180,
        P3, P5, P7
    )

    /**
     * Only the low seven bits select a mode, so 172 and 44 both give M1; codes not in the map give
     * null.
     */
    fun fromVisCode(visCode: Int): SstvMode? {
        return VIS_MAP[visCode and 0x7F]
    }

    /**
     * Input is trimmed and upper-cased with the root locale, then matched exactly, ignoring
     * spaces, or ignoring hyphens, so "pd120" finds PD 120. The first hit in ALL order wins; no
     * match, including empty input, falls back to M1.
     */
    fun findByName(name: String): SstvMode {
        val clean = name.trim().uppercase(Locale.ROOT)
        return ALL.find { 
            it.name.uppercase(Locale.ROOT) == clean ||
            it.name.uppercase(Locale.ROOT).replace(" ", "") == clean.replace(" ", "") ||
            it.name.uppercase(Locale.ROOT).replace("-", "") == clean.replace("-", "")
        } ?: M1
    }
}
