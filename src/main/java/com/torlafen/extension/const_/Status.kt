/*
 * The states of a BoxService, in the order a start goes through them.
 */
package com.torlafen.extension.const_

enum class Status {
    Stopped,
    Starting,
    Started,
}
