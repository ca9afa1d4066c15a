/*
 * Lets the shared UI show a message or exit the app.
 */
package com.valtavia.app.platform

interface PlatformActions {
    fun showMessage(text: String)

    fun exitApp()
}
