/*
 * Reads and writes the private "settings" preferences on every access, with no cached copy. An
 * unset service mode reads as vpn, and any value other than vpn selects ProxyService.
 */
package com.torlafen.extension.db

import android.content.Context
import com.torlafen.extension.bg.ProxyService
import com.torlafen.extension.bg.VPNService
import com.torlafen.link.MainApplication

object Settings {

    private val preferences
        get() = MainApplication.application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var dynamicNotification: Boolean
        get() = preferences.getBoolean("dynamic_notification", false)
        set(value) = preferences.edit().putBoolean("dynamic_notification", value).apply()

    var serviceMode: String
        get() = preferences.getString("service_mode", null) ?: "vpn"
        set(value) = preferences.edit().putString("service_mode", value).apply()

    fun serviceClass() = if (serviceMode == "vpn") VPNService::class.java else ProxyService::class.java
}
