/*
 * Keeps the hosting service in the foreground with one low-importance notification whose text is
 * the status name. show must come first, because it creates the channel and calls startForeground.
 * update replaces the same notification, id 1, only when the dynamic-notification setting is on.
 * close removes the notification together with the foreground state.
 */
package com.torlafen.extension.bg

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.app.Service
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.torlafen.extension.const_.Status
import com.torlafen.extension.db.Settings
import com.torlafen.link.MainApplication
import com.torlafen.link.R

class ServiceNotification(private val service: Service) {

    companion object {
        private const val CHANNEL = "service"

        /**
         * Below Android 13 posting notifications needs no runtime permission, so the check passes
         * there without asking.
         */
        fun checkPermission() = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(MainApplication.application, POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    private fun build(status: Status) = NotificationCompat.Builder(service, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(service.getString(R.string.app_name))
        .setContentText(status.name)
        .build()

    fun show(status: Status) {
        // Creating a channel that already exists does no harm, so each show can create it again.
        NotificationManagerCompat.from(service).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManager.IMPORTANCE_LOW)
                .setName(service.getString(R.string.app_name)).build()
        )
        // Called from onStartCommand of a service started with startForegroundService, which must
        // reach startForeground soon or Android stops the app.
        service.startForeground(1, build(status))
    }

    fun update(status: Status) {
        if (Settings.dynamicNotification) NotificationManagerCompat.from(service).notify(1, build(status))
    }

    fun close() = ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
}
