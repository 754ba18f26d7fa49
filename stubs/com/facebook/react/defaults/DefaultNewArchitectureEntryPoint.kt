package com.facebook.react.defaults

/** Stand-in for React Native's DefaultNewArchitectureEntryPoint: no native renderer is loaded here. */
object DefaultNewArchitectureEntryPoint {
    val fabricEnabled = false
}
