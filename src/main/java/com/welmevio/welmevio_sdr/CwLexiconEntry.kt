/*
 * One CW lexicon entry: code, English and French text, category; morse may be null.
 */
package com.welmevio.welmevio_sdr

data class CwLexiconEntry(
    val code: String,
    val english: String,
    val french: String,
    val category: String,
    val morse: String? = null,
    val description: String = ""
)
