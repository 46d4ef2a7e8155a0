/*
 * Orders model names by preference, lowest score first, using case-insensitive substring matches.
 */
package com.welmevio.welmevio_sdr

import java.util.Comparator

class SstvEngineActiveVisionModelsComparator : Comparator<String> {
        override fun compare(a: String, b: String): Int {
            fun score(name: String): Int {
                val n = name.lowercase()
                // The first match wins, so "llama-4-scout" scores 2 rather than the generic
                // llama-4 score of 4; unmatched names all score 10 and tie.
                return when {
                    n.contains("qwen3.8")         -> 1
                    n.contains("llama-4-scout")   -> 2
                    n.contains("llama-4-maverick") -> 3
                    n.contains("llama-4")         -> 4
                    n.contains("vision")          -> 5
                    else                          -> 10
                }
            }
            return score(a).compareTo(score(b))
        }
}
