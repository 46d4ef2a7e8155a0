/*
 * Checks under Robolectric that R.string ids resolve to the expected default texts, with format
 * arguments filled in where a string takes them.
 */
package com.welmevio.welmevio_sdr

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {

    @Test
    fun stringsResolveUnderTheIdsOfRJavaWithTheirFormatArguments() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Welmevio SDR", ctx.getString(R.string.app_name))
        assertEquals("STEP 1kHz", ctx.getString(R.string.vfo_step_btn, "1kHz"))
        // The three arguments fill the call, the frequency given as a double, and the mode, in
        // that order.
        assertEquals("Logged F4ABC on 14025.5 kHz (CW)", ctx.getString(R.string.logbook_toast_logged, "F4ABC", 14025.5, "CW"))
    }
}
