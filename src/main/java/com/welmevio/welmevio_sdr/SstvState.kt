/*
 * Decoder stages, each carrying a fixed status label, from idle search through VIS, image decoding
 * and completion.
 */
package com.welmevio.welmevio_sdr

enum class SstvState(val label: String) {
    IDLE("WAITING FOR VIS OR SYNC PULSES (1200 Hz)"),
    WAITING_HEADER("SEARCHING HEADER / SYNC..."),
    DECODING_VIS("DECODING VIS CODE..."),
    DECODING_IMAGE("DECODING SSTV (FLYWHEEL SYNC LOCKED)"),
    COMPLETE("IMAGE COMPLETE (READY FOR NEXT)")
}
