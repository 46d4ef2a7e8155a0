package com.welmevio.welmevio_sdr

import java.util.UUID

/**
 * [L] Data model for a subtitle history entry.
 */
data class SubtitleHistoryItem(
    val id: String = UUID.randomUUID().toString(),
    val time: String,
    val originalText: String,
    val translatedText: String,
    val langFlag: String
)
