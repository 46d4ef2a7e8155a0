package com.welmevio.welmevio_sdr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kiwisdr.KiwiSdrStandIn
import kiwisdr.KiwiSignal
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The program's start (README "Start"): MainActivity under Robolectric with the KiwiSDR stand-in on
// loopback held as a custom server, POWER pressed, kept running -Dapp.seconds (default 3) seconds;
// the screen goes to target/screen-start.png and target/screen-end.png.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsWithTheStandInAndWritesScreenshots() {
        KiwiSdrStandIn().start("127.0.0.1", 0, listOf(KiwiSignal.Tone(7109.0, -70.0), KiwiSignal.Cw(7111.5, -80.0, 20, "CQ TEST"))).use { standIn ->
            val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("WELMEVIO_SDR_Vault", Context.MODE_PRIVATE)
            val srv = SdrServer("standin", "KiwiSDR stand-in", "Custom", "🌐", "127.0.0.1", standIn.port, isFav = true, isCustom = true)
            // The server is stored and also named as the last server before launch, so the
            // launched activity can find it in the preferences.
            ServerStorage.saveCustomServers(prefs, listOf(srv))
            prefs.edit().putString("radio_last_server_id", srv.id).apply()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForIdle()
                val start = shot(scenario, "screen-start.png")
                compose.onNodeWithText("POWER").performClick()
                // The property is parsed as a whole number of seconds, so a non-numeric value
                // throws NumberFormatException here.
                val end = System.currentTimeMillis() + (System.getProperty("app.seconds") ?: "3").toLong() * 1000
                while (System.currentTimeMillis() < end) {
                    // Sleeping lets the connection threads run in real time, and waitForIdle then
                    // lets composition catch up with any state they changed.
                    Thread.sleep(100)
                    compose.waitForIdle()
                }
                assertTrue(compose.onAllNodesWithText("Online", substring = true).fetchSemanticsNodes().isNotEmpty())
                val last = shot(scenario, "screen-end.png")
                assertTrue(start.length() > 0 && last.length() > 0)
            }
        }
    }

    private fun shot(scenario: ActivityScenario<MainActivity>, name: String): File {
        // The path is relative to the working directory, so a missing target folder makes
        // outputStream throw.
        val file = File("target", name)
        scenario.onActivity { a ->
            val v = a.window.decorView
            // The bitmap takes the decor view's laid-out size, and createBitmap throws on a zero
            // width or height. The qualifier on the class fixes that size.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return file
    }
}
