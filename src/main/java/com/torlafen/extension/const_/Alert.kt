/*
 * The alerts that a BoxService sends its callbacks when a start fails.
 */
package com.torlafen.extension.const_

enum class Alert {
    EmptyConfiguration,
    StartService,
}
