package com.facebook.react

import android.os.Bundle
import android.widget.FrameLayout

/** Stand-in for React Native's ReactActivityDelegate: its React root shows nothing, with no JavaScript here. */
open class ReactActivityDelegate(val activity: ReactActivity, val mainComponentName: String?) {
    var rootComponent: String? = null

    open fun onCreate(savedInstanceState: Bundle?) {
        activity.setContentView(FrameLayout(activity))
        rootComponent = mainComponentName
    }

    open fun onDestroy() {}
}
