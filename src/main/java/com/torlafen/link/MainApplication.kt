/*
 * Exposes the application to code without a Context; reading it before onCreate throws.
 */
package com.torlafen.link

import android.app.Application

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        lateinit var application: Application
    }
}
