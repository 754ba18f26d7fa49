package expo.modules.splashscreen

import android.app.Activity

/** Stand-in for Expo's SplashScreenManager: keeps the activity whose splash screen is registered. */
object SplashScreenManager {
    var activity: Activity? = null

    fun registerOnActivity(activity: Activity) {
        this.activity = activity
    }
}
