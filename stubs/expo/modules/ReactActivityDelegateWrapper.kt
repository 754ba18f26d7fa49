package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

/** Stand-in for Expo's ReactActivityDelegateWrapper: runs the delegate and attaches the activity to the app context. */
class ReactActivityDelegateWrapper(activity: ReactActivity, newArchitecture: Boolean, val delegate: ReactActivityDelegate) :
    ReactActivityDelegate(activity, delegate.mainComponentName) {
    override fun onCreate(savedInstanceState: Bundle?) {
        delegate.onCreate(savedInstanceState)
        AppContext.currentActivity = activity
    }

    override fun onDestroy() {
        delegate.onDestroy()
        if (AppContext.currentActivity === activity) AppContext.currentActivity = null
    }
}
