/*
 * Hosts the Compose screen around one KiwiClient that this activity owns. onCreate initialises the
 * singleton managers and attaches the client to this context before composing, then gives the
 * screen a callback that asks to skip battery optimisation. onStart and onStop pass foreground and
 * background changes to the client. onDestroy detaches from BackgroundSdrHub and then stops the
 * voice skimmer, the connection and the MQTT community service.
 */
package com.welmevio.welmevio_sdr

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    /**
     * Created with each activity instance, so a recreated activity gets a fresh client.
     */
    private val kiwiClient = KiwiClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StationLookupManager.init(this)
        StationLogbookManager.init(this)
        TdoaCalibrationManager.init(this)
        BackgroundSdrHub.init(this)
        BackgroundSdrHub.attachActivity(this)
        kiwiClient.attachContext(this)

        setContent {
            KenwoodTs950SdxScreen(
                kiwiClient,
                { requestIgnoreBatteryOptimization(this) }
            )
        }
    }

    private fun requestIgnoreBatteryOptimization(activity: ComponentActivity) {
        // The ignore-optimisation check and request exist only from API 23 (M); older versions
        // return without doing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                try {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:${activity.packageName}")
                    }
                    activity.startActivity(intent)
                } catch (e: Throwable) {
                    // Fall back to the general battery optimization settings screen
                    try {
                        // A failure to open this screen is also swallowed, so tapping the button
                        // does nothing more.
                        val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        activity.startActivity(fallbackIntent)
                    } catch (ignore: Throwable) { }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        kiwiClient.onAppForegrounded()
    }

    override fun onStop() {
        super.onStop()
        kiwiClient.onAppBackgrounded()
    }

    override fun onDestroy() {
        // BackgroundSdrHub releases this activity first, and the client is torn down after
        // super.onDestroy.
        BackgroundSdrHub.detachActivity(this)
        super.onDestroy()
        kiwiClient.voiceSkimmer.setListeningState(false)
        kiwiClient.disconnect()
        kiwiClient.mqttCommunity.stop()
    }
}
