package com.torlafen.extension.bg

import android.content.Intent
import android.net.VpnService
import android.os.IBinder

class VPNService : VpnService() {

    val box = BoxService(this, this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = box.onStartCommand()

    // The system binds with VpnService's own action; the app's clients get the box.
    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else box.binder
}
