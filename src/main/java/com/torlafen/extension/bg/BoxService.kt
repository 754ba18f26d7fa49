/*
 * Runs the engine for the service that hosts it. A start command moves the status to Starting,
 * reads config.json from the external files folder, opens a TUN through the given VpnService when
 * there is one, and starts a Box with the TUN's descriptor, or -1 without one. The stop()
 * broadcast reaches the receiver and closes everything. Any failure does the same after alerting
 * every registered callback. Each status change updates the notification and reaches every
 * callback. Status is the only guard: a start while not Stopped is ignored, and so is a close
 * while Stopped.
 */
package com.torlafen.extension.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import box.Box
import com.torlafen.extension.const_.Alert
import com.torlafen.extension.const_.Status
import com.torlafen.link.MainApplication
import java.io.File
import java.net.InetAddress

/** What both services run: the engine on config.json, through a TUN when [vpn] is given. */
class BoxService(private val service: Service, private val vpn: VpnService?) {

    companion object {
        private const val ACTION_STOP = "com.torlafen.extension.STOP"

        /**
         * setPackage keeps the broadcast inside this app, which the not-exported receiver
         * registration needs in order to hear it.
         */
        fun stop() = MainApplication.application.run { sendBroadcast(Intent(ACTION_STOP).setPackage(packageName)) }
    }

    inner class Binder : android.os.Binder() {
        fun register(callback: ServiceConnection.Callback) {
            callbacks.add(callback)
            callback.onServiceStatusChanged(status)
        }
    }

    val binder = Binder()
    var engine: Box? = null
    private var tun: ParcelFileDescriptor? = null
    private var status = Status.Stopped
    /**
     * A set, so the same callback registered twice is told once; callbacks are told in the order
     * they registered.
     */
    private val callbacks = LinkedHashSet<ServiceConnection.Callback>()
    private val notification = ServiceNotification(service)
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = close()
    }

    fun onStartCommand(): Int {
        // A repeated start command while Starting or Started returns at once, so the engine and
        // TUN are never opened twice.
        if (status != Status.Stopped) return Service.START_NOT_STICKY
        notification.show(Status.Starting)
        setStatus(Status.Starting)
        // Registered before any step that can fail, because close() unregisters it whenever status
        // is not Stopped, and the Starting status set above is what lets close() run.
        ContextCompat.registerReceiver(service, receiver, IntentFilter(ACTION_STOP), ContextCompat.RECEIVER_NOT_EXPORTED)
        // The file that LinkApi.writeConfig writes.
        val config = File(service.getExternalFilesDir(null), "config.json").takeIf { it.exists() }?.readText()
        try {
            // A missing file and an empty or blank one both end here with EmptyConfiguration.
            if (config.isNullOrBlank()) return fail(Alert.EmptyConfiguration, null)
            if (vpn != null) {
                // establish() gives null when the VPN consent was revoked.
                tun = vpn.Builder().addAddress(InetAddress.getByName("172.19.0.1"), 30)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0).establish() ?: return fail(Alert.StartService, "no VPN consent")
            }
            // If start() throws, apply never returns and engine stays null, so close() has only
            // the TUN to release.
            engine = Box(config, tun?.fd ?: -1).apply { start() }
            setStatus(Status.Started)
        } catch (e: Exception) {
            // An exception from the address lookup, establish() or the engine becomes a
            // StartService alert with its message, and whatever was opened is closed.
            fail(Alert.StartService, e.message)
        }
        return Service.START_NOT_STICKY
    }

    /**
     * Alerts go out before close(), so callbacks see the alert first and then the change to
     * Stopped.
     */
    private fun fail(type: Alert, message: String?): Int {
        callbacks.forEach { it.onServiceAlert(type, message) }
        close()
        return Service.START_NOT_STICKY
    }

    private fun close() {
        // A second stop broadcast, or a fail after close, does nothing here; otherwise
        // unregisterReceiver would throw for a receiver no longer registered.
        if (status == Status.Stopped) return
        service.unregisterReceiver(receiver)
        engine?.close()
        engine = null
        tun?.close()
        tun = null
        // Stopped is set before the notification is removed, so with dynamic notification on, the
        // last update shows Stopped.
        setStatus(Status.Stopped)
        notification.close()
        service.stopSelf()
    }

    private fun setStatus(status: Status) {
        this.status = status
        notification.update(status)
        callbacks.forEach { it.onServiceStatusChanged(status) }
    }
}
