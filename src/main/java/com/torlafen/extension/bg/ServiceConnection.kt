/*
 * Binds to whichever service Settings selects, VPN or proxy, and on connection registers its
 * callback through the BoxService binder, after which the callback gets status changes and alerts.
 */
package com.torlafen.extension.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.torlafen.extension.const_.Alert
import com.torlafen.extension.const_.Status
import com.torlafen.extension.db.Settings

class ServiceConnection(private val context: Context, private val callback: Callback) : android.content.ServiceConnection {

    interface Callback {
        fun onServiceStatusChanged(status: Status)
        /**
         * These default bodies let a callback handle only status changes.
         */
        fun onServiceAlert(type: Alert, message: String?) {}
        fun onServiceWriteLog(message: String?) {}
        fun onServiceResetLogs(messages: List<String>) {}
    }

    private var bound = false

    /**
     * Unbinding first means a reconnect after the service mode changes leaves a single binding.
     */
    fun reconnect() {
        if (bound) context.unbindService(this)
        // bound records whether bindService accepted the request, so a refused bind is never
        // unbound later.
        bound = context.bindService(Intent(context, Settings.serviceClass()), this, Context.BIND_AUTO_CREATE)
    }

    // Once connected, the callback is registered with the service and gets its current status.
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        (service as? BoxService.Binder)?.register(callback)
    }

    override fun onServiceDisconnected(name: ComponentName?) {}
}
