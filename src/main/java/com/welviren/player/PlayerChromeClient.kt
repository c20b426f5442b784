package com.welviren.player

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class PlayerChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val level = consoleMessage.messageLevel()
        val sourceId = consoleMessage.sourceId()
        val lineNumber = consoleMessage.lineNumber()
        val message = consoleMessage.message()
        Log.d("PlayerWebView", "$level $sourceId:$lineNumber $message")
        // Returning true marks the message handled, so WebView does not log it again itself.
        return true
    }
}
