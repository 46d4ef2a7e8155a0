/*
 * Lists four workspace choices as bare constants, with no fields or behaviour of their own.
 */
package com.welmevio.welmevio_sdr

enum class RadioWorkspace {
    SSB_RADIO,
    CW_PRO,
    DIGI_SUITE,
    FT_DIGI
}
