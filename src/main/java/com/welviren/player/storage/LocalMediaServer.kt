package com.welviren.player.storage

import android.content.Context
import fi.iki.elonen.NanoHTTPD

/**
 * The player page's HTTP server on 127.0.0.1: the page and its assets, and cached media by id
 * through MediaCacheManager.openMediaStream, with byte ranges and CORS.
 */
class LocalMediaServer(private val context: Context, port: Int) : NanoHTTPD("127.0.0.1", port) {

    override fun serve(session: IHTTPSession): Response {
        val path = session.uri ?: "/"
        val response = when {
            session.method == Method.OPTIONS ->
                newFixedLengthResponse(Response.Status.NO_CONTENT, MIME_PLAINTEXT, "")
            path == "/" || path == "/player.html" -> asset("player.html", "text/html")
            path == "/player.js" -> asset("player.js", "application/javascript")
            path == "/logo.png" -> asset("logo.png", "image/png")
            path.startsWith("/media/") -> media(path.removePrefix("/media/").substringBefore('/'), session.headers["range"])
            else -> notFound()
        }
        MediaCacheManager.corsHeaders().forEach { (name, value) -> response.addHeader(name, value) }
        return response
    }

    private fun asset(name: String, mime: String): Response =
        try {
            val bytes = context.assets.open(name).use { it.readBytes() }
            newFixedLengthResponse(Response.Status.OK, mime, bytes.inputStream(), bytes.size.toLong())
        } catch (e: Exception) {
            notFound()
        }

    private fun media(mediaId: String, range: String?): Response {
        val media = MediaCacheManager.openMediaStream(mediaId, range) ?: return notFound()
        val status = Response.Status.lookup(media.statusCode) ?: Response.Status.OK
        val length = media.headers["Content-Length"]?.toLongOrNull() ?: 0L
        val response = newFixedLengthResponse(status, media.mimeType, media.stream, length)
        media.headers
            .filterKeys { it != "Content-Length" && it != "Content-Type" }
            .forEach { (name, value) -> response.addHeader(name, value) }
        return response
    }

    private fun notFound(): Response =
        newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
}
