/*
 * Loads the CW lexicon from the app's assets through CwLexiconManager, then checks what
 * HamSpeechParser.parse finds in one transcribed sentence: the CQ and 73 flags, the lone callsign,
 * and the Q-codes in the order they are spoken.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HamSpeechParserTest {

    @Test
    fun recognisesCqACallsignAnd73WithTheLexiconFromTheAssets() {
        // init must run before parse, because the Q-codes asserted below come from the lexicon it
        // loads.
        CwLexiconManager.init(ApplicationProvider.getApplicationContext<Context>())
        val parsed = HamSpeechParser.parse("CQ CQ this is F4ABC locator JN18DQ, QRZ? 73")
        assertTrue(parsed.isCq)
        assertTrue(parsed.has73)
        // The grid locator is not taken for a callsign; Q-codes come from the lexicon asset.
        assertEquals(listOf("F4ABC"), parsed.detectedCallsigns)
        // CQ is spoken twice but is listed only once.
        assertEquals(listOf("CQ", "QRZ", "73"), parsed.detectedQCodes)
    }
}
