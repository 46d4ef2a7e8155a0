/*
 * Routes PCM chunks to the one decoder that matches the currently selected mode, and can clear
 * every decoder at once. Most engines are built here with the given sample rate. The WEFAX, APRS,
 * NAVTEX and ACARS engines are instead read from BackgroundSdrHub on each access, so attachContext
 * and clearAll act on whatever the hub returns rather than on objects owned here.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

class DigiModesEngine(
    sampleRate: Int = 12000
) {
    /**
     * Read once per feedPcm call, so a change of mode takes effect from the next chunk onward; the
     * default is WEFAX.
     */
    val activeMode  = MutableStateFlow(DigiModeId.WEFAX)

    val rttyEngine = RttyEngine(sampleRate)
    val sstvEngine = SstvEngine(sampleRate)
    val wefaxEngine: WefaxEngine get() = com.welmevio.welmevio_sdr.BackgroundSdrHub.wefaxEngine
    val pskEngine = Psk31Engine(sampleRate)
    val aprsEngine: AprsEngine get() = com.welmevio.welmevio_sdr.BackgroundSdrHub.aprsEngine
    val navtexEngine: NavtexEngine get() = com.welmevio.welmevio_sdr.BackgroundSdrHub.navtexEngine
    val acarsEngine: AcarsEngine get() = com.welmevio.welmevio_sdr.BackgroundSdrHub.acarsEngine
    val dcf77Engine = Dcf77Engine(sampleRate)
    val hfDscEngine = HfDscEngine(sampleRate)
    val dwdSynopEngine = DwdSynopEngine(sampleRate)
    val wsprEngine = WsprEngine(sampleRate)
    val stegoEngine = SpectralStegoEngine(sampleRate)
    val othrAnalyzer = OthrRadarAnalyzer(sampleRate)

    fun attachContext(context: Context) {
        // Hands over the application context rather than the context passed in.
        wefaxEngine.appContext = context.applicationContext
    }

    fun feedPcm(pcm: ShortArray) {
        // Empty chunks return here, so no engine ever receives an empty array.
        if (pcm.isEmpty()) return
        when (activeMode.value) {
            DigiModeId.RTTY      -> rttyEngine.feedPcm(pcm)
            DigiModeId.SSTV      -> sstvEngine.feedPcm(pcm)
            DigiModeId.WEFAX     -> wefaxEngine.feedPcm(pcm)
            DigiModeId.PSK31     -> pskEngine.feedPcm(pcm)
            DigiModeId.APRS      -> aprsEngine.feedPcm(pcm)
            DigiModeId.NAVTEX    -> navtexEngine.feedPcm(pcm)
            DigiModeId.ACARS     -> acarsEngine.feedPcm(pcm)
            DigiModeId.DCF77     -> dcf77Engine.feedPcm(pcm)
            DigiModeId.HF_DSC    -> hfDscEngine.feedPcm(pcm)
            DigiModeId.DWD_SYNOP -> dwdSynopEngine.feedPcm(pcm)
            DigiModeId.WSPR      -> wsprEngine.feedPcm(pcm)
            DigiModeId.STEGO     -> stegoEngine.feedPcm(pcm)
            DigiModeId.OTHR      -> othrAnalyzer.feedPcm(pcm)
            // The when is exhaustive over DigiModeId, so adding a constant requires a branch here.
            DigiModeId.TDOA      -> {} // TDOA takes no PCM here
        }
    }

    fun clearAll() {
        // Uses each engine's own method name: RTTY uses clearAll, SSTV uses reset, and every other
        // engine uses clear, including the hub-provided ones.
        rttyEngine.clearAll()
        sstvEngine.reset()
        wefaxEngine.clear()
        pskEngine.clear()
        aprsEngine.clear()
        navtexEngine.clear()
        acarsEngine.clear()
        dcf77Engine.clear()
        hfDscEngine.clear()
        dwdSynopEngine.clear()
        wsprEngine.clear()
        stegoEngine.clear()
        othrAnalyzer.clear()
    }
}
