/*
 * Each start request takes one of two paths: it either drops the notification and stops, or builds
 * a low-importance ongoing notification and puts the service in the foreground. onBind returns
 * null, so the service can only be started, not bound.
 */
package com.welmevio.welmevio_sdr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that keeps the receiver alive while KiwiClient streams: ACTION_START_SDR
 * (extras SERVER_NAME, FREQ) shows the ongoing notification, ACTION_STOP_SDR removes it and stops
 * the service.
 */
class SdrAudioService : Service() {

    companion object {
        private const val CHANNEL_ID = "sdr_audio"
        private const val NOTIFICATION_ID = 1
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other intent, including a null one after a restart, takes the start path below.
        if (intent?.action == "ACTION_STOP_SDR") {
            // STOP_FOREGROUND_REMOVE exists from API 24; older releases use the boolean form,
            // where true also removes the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else @Suppress("DEPRECATION") stopForeground(true)
            stopSelf()
            return START_NOT_STICKY
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // This runs on every start, and creating a channel whose ID already exists does not
            // add a second one.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(intent?.getStringExtra("SERVER_NAME") ?: getString(R.string.app_name))
            .setContentText(intent?.getStringExtra("FREQ") ?: "")
            .setOngoing(true)
            .build()
        // The fixed ID means a later start replaces the shown notification with the new server and
        // frequency text.
        startForeground(NOTIFICATION_ID, notification)
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY
    }
}
