/*
 * Holds a language's code, a separate target code, name and flag.
 */
package com.welmevio.welmevio_sdr

data class SupportedLanguage(
    val code: String,
    val targetCode: String,
    val name: String,
    val flag: String
)
