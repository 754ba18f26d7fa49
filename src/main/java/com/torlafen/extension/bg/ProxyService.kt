/*
 * Hosts a BoxService with no VpnService, so the engine gets -1 for its TUN; start() starts it as a
 * foreground service, which leads to onStartCommand and the engine.
 */
package com.torlafen.extension.bg

import android.app.Service
import android.content.Intent
import androidx.core.content.ContextCompat
import com.torlafen.link.MainApplication

/** Runs the engine without a TUN, as the app's API service. */
class ProxyService : Service() {

    val box = BoxService(this, null)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = box.onStartCommand()

    override fun onBind(intent: Intent) = box.binder

    fun start() {
        val application = MainApplication.application
        ContextCompat.startForegroundService(application, Intent(application, ProxyService::class.java))
    }
}
