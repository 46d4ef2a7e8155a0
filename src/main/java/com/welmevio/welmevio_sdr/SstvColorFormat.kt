/*
 * Lists the colour encodings an SSTV mode can declare.
 */
package com.welmevio.welmevio_sdr

enum class SstvColorFormat {
    RGB, GBR, YUV, BW, PD
}
