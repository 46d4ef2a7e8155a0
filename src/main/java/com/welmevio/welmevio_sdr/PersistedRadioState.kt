/*
 * Immutable value holding frequencies freqA and freqB, activeVfo, mode, the bwIdx and stepIdx
 * indices, and workspaceName.
 */
package com.welmevio.welmevio_sdr

data class PersistedRadioState(
    val lastServerId: String,
    val activeVfo: Int,
    val freqA: Double,
    val freqB: Double,
    val mode: String,
    val bwIdx: Int,
    val stepIdx: Int,
    val autoBandPlan: Boolean,
    val workspaceName: String
)
