package com.welmevio.welmevio_sdr

internal suspend fun SstvEngine.renderGroqGuidedLines(
    linesDone: Int,
    mode: SstvMode
) {
    synchronized(this) {
        var line = 0
        while (line < linesDone && line < mode.height) {
            when {
                // PD modes using the PD colour format draw two rows per call, so the line index
                // steps by two.
                mode.isPd && mode.colorFormat == SstvColorFormat.PD -> {
                    renderPdDualLinesToBitmap(line, mode)
                    line += 2
                }
                else -> {
                    renderLineToBitmap(line, mode)
                    line++
                }
            }
        }
        emitBitmapUpdate()
    }
}
