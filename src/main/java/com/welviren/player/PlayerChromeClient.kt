/*
 * Handles JavaScript events from the WebView. Console messages go to logcat under the
 * PlayerWebView tag, and alerts are confirmed without showing a dialog.
 */
package com.welviren.player

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

class PlayerChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val level = consoleMessage.messageLevel()
        val sourceId = consoleMessage.sourceId()
        val lineNumber = consoleMessage.lineNumber()
        val message = consoleMessage.message()
        Log.d("PlayerWebView", "$level $sourceId:$lineNumber $message")
        // Returning true marks the message as handled, so the WebView does not log it again
        // itself.
        return true
    }

    /** Alerts are confirmed at once: nobody is there to dismiss them. */
    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        result.confirm()
        return true
    }
}
