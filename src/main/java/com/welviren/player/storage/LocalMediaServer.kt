package com.welviren.player.storage

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import fi.iki.elonen.NanoHTTPD

/**
 * The player page's HTTP server on 127.0.0.1. Each request is answered by
 * MediaCacheManager.intercept, as the WebView's own requests to LOCAL_HOST are: the page and its
 * assets, and cached media by id, with byte ranges and CORS.
 */
class LocalMediaServer(private val context: Context, port: Int) : NanoHTTPD("127.0.0.1", port) {

    override fun serve(session: IHTTPSession): Response {
        // intercept answers every request for LOCAL_HOST, a 404 included.
        val web = MediaCacheManager.intercept(context, SessionRequest(session))!!
        val status = Response.Status.lookup(web.statusCode) ?: Response.Status.OK
        // Media carries its length; the page, its assets and the empty answers are read whole.
        val length = web.responseHeaders["Content-Length"]?.toLongOrNull()
        val response = if (length != null) {
            newFixedLengthResponse(status, web.mimeType, web.data, length)
        } else {
            val bytes = web.data.use { it.readBytes() }
            newFixedLengthResponse(status, web.mimeType, bytes.inputStream(), bytes.size.toLong())
        }
        web.responseHeaders
            .filterKeys { it != "Content-Length" && it != "Content-Type" }
            .forEach { (name, value) -> response.addHeader(name, value) }
        return response
    }

    /** The session as a request from the page to LOCAL_HOST. */
    private class SessionRequest(private val session: IHTTPSession) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("http://${MediaCacheManager.LOCAL_HOST}${session.uri ?: "/"}")
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod(): String = session.method.name
        override fun getRequestHeaders(): Map<String, String> = session.headers
    }
}
