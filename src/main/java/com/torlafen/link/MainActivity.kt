/*
 * Hosts the React Native screen and drives the background proxy service that the UI starts and
 * stops. connect() stops any running service, rebinds the service connection, asks for
 * notification permission if it is missing, and then, on an IO coroutine, asks for VPN consent
 * before starting the service in the foreground. When a consent dialog is shown, the coroutine
 * ends, and the dialog's result re-enters connect() through prepareLauncher. Status callbacks from
 * the service connection are published to the UI through serviceStatus.
 */
package com.torlafen.link

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.torlafen.extension.bg.BoxService
import com.torlafen.extension.bg.ProxyService
import com.torlafen.extension.bg.ServiceConnection
import com.torlafen.extension.bg.ServiceNotification
import com.torlafen.extension.const_.Alert
import com.torlafen.extension.const_.Status
import com.torlafen.extension.db.Settings
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ReactActivity(), ServiceConnection.Callback {

    /**
     * The activity is passed both as the context and as the callback that receives status, alert
     * and log events.
     */
    private val connection = ServiceConnection(this, this)
    val serviceStatus = MutableLiveData(Status.Stopped)
    /**
     * The permission request does not pause connect(), which carries on starting the service. A
     * grant therefore runs connect() a second time, which stops and restarts the service. A denial
     * does nothing more.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                // Permission granted, try connecting again
                connect()
            }
        }

    /**
     * The result is true only when the user accepts the VPN consent dialog. Repeating connect()
     * then finds consent already given and goes on to start the service.
     */
    private val prepareLauncher = registerForActivityResult(PrepareService()) { status ->
        if (status) {
            connect()
        }
    }

    /**
     * These overrides only forward to the default bodies in the Callback interface.
     */
    override fun onServiceAlert(type: Alert, message: String?) {
        super<ServiceConnection.Callback>.onServiceAlert(type, message)
    }

    override fun onServiceResetLogs(messages: List<String>) {
        super<ServiceConnection.Callback>.onServiceResetLogs(messages)
    }

    override fun onServiceWriteLog(message: String?) {
        super<ServiceConnection.Callback>.onServiceWriteLog(message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreenManager.registerOnActivity(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Passing null instead of savedInstanceState means no earlier instance state is restored
        // into the activity.
        super.onCreate(null)
    }

    /**
    * Returns the name of the main component registered from JavaScript. This is
    * used to schedule rendering of the component.
    */
   override fun getMainComponentName(): String = "main"

   /**
    * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
    * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
    */
   override fun createReactActivityDelegate(): ReactActivityDelegate {
       return ReactActivityDelegateWrapper(
         this,
         true,
         object : DefaultReactActivityDelegate(
           this,
           mainComponentName,
           // If you opted-in for the New Architecture, we enable the Fabric Renderer.
           DefaultNewArchitectureEntryPoint.fabricEnabled
         ){})
   }

    override fun invokeDefaultOnBackPressed() {
        // On Android 11 and below, back sends the task to the background. moveTaskToBack(false)
        // returns false when this activity is not the task root, and that case falls through to
        // finishing normally.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!moveTaskToBack(false)) {
                // For non-root activities, use the default implementation to finish them.
                super.invokeDefaultOnBackPressed()
            }
            return
        }

        // Use the default back button implementation on Android S
        // because it's doing more than [Activity.moveTaskToBack] in fact.
        super.invokeDefaultOnBackPressed()
    }

    override fun onServiceStatusChanged(status: Status) {
        // postValue is used because the callback may arrive off the main thread. If several values
        // are posted before the main thread runs, observers see only the last one.
        serviceStatus.postValue(status)
    }

    fun startApiService() {
        ProxyService().start()
    }
    
    fun reconnect() {
        connection.reconnect()
    }

    fun disconnect() {
        BoxService.stop()
    }

    fun connect() {
        // Any running service is stopped first, so each call restarts the service rather than
        // adding a second one.
        BoxService.stop()
        Settings.dynamicNotification = true
        reconnect()
        if (!ServiceNotification.checkPermission()) {
            notificationPermissionLauncher.launch(POST_NOTIFICATIONS)
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // The mode is written as "vpn" just before the check, so the consent step runs on
            // every call.
            Settings.serviceMode = "vpn"
            if (Settings.serviceMode == "vpn") {
                // A true result means a consent dialog is now showing, so the service start is
                // left to prepareLauncher's callback.
                if (prepare()) {
                    return@launch
                }
            }
            val intent = Intent(MainApplication.application, Settings.serviceClass())
            withContext(Dispatchers.Main) {
                ContextCompat.startForegroundService(MainApplication.application, intent)
            }
        }
    }

    /**
     * Returns true only when a consent intent had to be launched. It returns false when consent is
     * already held (prepare returns null) or when prepare throws; in both cases connect() goes
     * ahead and starts the service.
     */
    private suspend fun prepare(): Boolean {
        return withContext(Dispatchers.Main) {
            try {
                val prepareIntent = VpnService.prepare(this@MainActivity)
                if (prepareIntent != null) {
                    prepareLauncher.launch(prepareIntent)
                    true
                } else {
                    false
                }
            } catch (_: Exception) {
                false
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The matching is done by fully qualified class name against every entry in the list.
        val runningServices = activityManager.getRunningServices(Integer.MAX_VALUE)
        runningServices.forEach { serviceInfo ->
            if (serviceClass.name == serviceInfo.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Passes the consent intent through unchanged and maps RESULT_OK to true. Any other result,
     * including a cancelled dialog, maps to false.
     */
    private class PrepareService : ActivityResultContract<Intent, Boolean>() {
        override fun createIntent(context: Context, input: Intent): Intent {
            return input
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return resultCode == RESULT_OK
        }
    }
}
