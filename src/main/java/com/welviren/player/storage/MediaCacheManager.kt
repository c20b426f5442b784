/*
 * Keeps downloaded media files in one app-private folder, indexed in memory by media id, and
 * serves them back to a WebView player with byte-range and CORS support. init builds the folder
 * and index from disk and starts a local server. After that, precacheAll downloads each manifest
 * item and then prunes everything not kept. intercept answers WebView requests, either for the
 * custom media scheme or for the fixed local host, from bundled assets or from openMediaStream.
 * The index map is shared by the download, eviction and serving paths, and every path except init
 * assumes mediaDir has already been set.
 */
package com.welviren.player.storage

import android.content.Context
import android.os.StatFs
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.welviren.player.network.ManifestItem
import com.welviren.player.network.NetworkModule
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Local media storage: files under `filesDir/media/`, indexed by media id.
 * Playback uses a localhost HTTP server.
 */
object MediaCacheManager {
    private const val TAG = "MediaCache"

    /**
     * Set only by init. Callers that may run before init guard it with isInitialized instead of
     * failing.
     */
    private lateinit var mediaDir: File
    /**
     * Maps a media id to its file, where the id is the file name without its last extension (for
     * example "abc" for "abc.mp4"). Serving reads it while downloads and evictions change it,
     * which is why a concurrent map is used.
     */
    private val index = ConcurrentHashMap<String, File>()

    /**
     * Starts with a fixed port, then is overwritten with the port the started server reports. It
     * is volatile so URL builders on other threads see the updated value.
     */
    @Volatile
    private var localBaseUrl = "http://127.0.0.1:18765"
    private var localServer: LocalMediaServer? = null

    /**
     * mediaDir has to be assigned before rebuildIndex, because that step lists the folder. The
     * server is started last, so URLs built before init use the default port.
     */
    fun init(context: Context) {
        val appContext = context.applicationContext
        mediaDir = File(appContext.filesDir, "media").also { if (!it.exists()) it.mkdirs() }
        rebuildIndex()
        startLocalServer(appContext)
    }

    private fun startLocalServer(context: Context) {
        // Guards against a second server when init is called more than once.
        if (localServer != null) return
        localServer = LocalMediaServer(context, 0).apply {
            start(0, true)
            localBaseUrl = "http://127.0.0.1:${listeningPort}"
            Log.i(TAG, "Local media server at $localBaseUrl")
        }
    }

    fun getLocalPath(mediaId: String): String {
        // Returns an empty string, not null, for an id that has no indexed file.
        return index[mediaId]?.absolutePath.orEmpty()
    }

    fun playerPageUrl(): String = "$localBaseUrl/player.html"

    fun mediaUrl(mediaId: String): String = "$localBaseUrl/media/$mediaId"

    /**
     * Returning null lets the WebView load the request normally. Media-scheme URLs carry the media
     * id as their host. Requests to the local host are routed by path, and any other host is left
     * alone.
     */
    fun intercept(context: Context, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        val host = url.host ?: return null

        if (url.scheme == MEDIA_URL_SCHEME) {
            return toWebResponse(openMediaStream(host, rangeHeader(request)))
        }

        if (host != LOCAL_HOST) return null
        val path = url.path ?: "/"
        // A CORS preflight gets an empty 204 with the allow headers, so range requests from the
        // page are not blocked.
        if (request.method.equals("OPTIONS", ignoreCase = true)) {
            return WebResourceResponse(
                "text/plain", "utf-8", 204, "No Content", corsHeaders(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }

        return when {
            path == "/" || path == "/player.html" ->
                assetResponse(context, "player.html", "text/html")
            path == "/player.js" ->
                assetResponse(context, "player.js", "application/javascript")
            path == "/logo.png" ->
                assetResponse(context, "logo.png", "image/png")
            path.startsWith("/media/") ->
                toWebResponse(openMediaStream(path.removePrefix("/media/").substringBefore('/'), rangeHeader(request)))
            else ->
                WebResourceResponse(
                    "text/plain", "utf-8", 404, "Not Found", corsHeaders(),
                    ByteArrayInputStream(ByteArray(0)),
                )
        }
    }

    /** Serve a cached media item with CORS and byte-range support for `<video>` playback. */
    fun openMediaStream(mediaId: String, rangeHeader: String? = null): CachedMedia? {
        val file = index[mediaId] ?: return null
        // A missing, non-file or empty entry yields null, which toWebResponse turns into a 404.
        if (!file.isFile || file.length() <= 0L) return null
        val mimeType = mimeType(file)
        val totalLength = file.length()
        val byteRange = rangeHeader?.let { parseByteRange(it, totalLength) }
        if (rangeHeader != null && byteRange == null) {
            return CachedMedia(
                mimeType = mimeType,
                statusCode = 416,
                reasonPhrase = "Range Not Satisfiable",
                headers = corsHeaders() + mapOf(
                    "Content-Range" to "bytes */$totalLength",
                    "Content-Length" to "0",
                    "Content-Type" to mimeType,
                ),
                stream = ByteArrayInputStream(ByteArray(0)),
            )
        }
        val start = byteRange?.first ?: 0L
        val end = byteRange?.second ?: (totalLength - 1)
        // With total 1000 and "bytes=100-199", start is 100 and end is 199, giving length 100 and
        // the header "bytes 100-199/1000". Without a Range header the whole file is served with
        // status 200.
        val length = end - start + 1
        // The file stream is left open inside the returned CachedMedia, and whoever consumes the
        // response is responsible for closing it.
        val raw = FileInputStream(file)
        skipFully(raw, start)
        val headers = corsHeaders().toMutableMap().apply {
            put("Accept-Ranges", "bytes")
            put("Content-Length", length.toString())
            put("Cache-Control", "no-store")
            put("Content-Type", mimeType)
            if (byteRange != null) put("Content-Range", "bytes $start-$end/$totalLength")
        }
        return CachedMedia(
            mimeType = mimeType,
            statusCode = if (byteRange != null) 206 else 200,
            reasonPhrase = if (byteRange != null) "Partial Content" else "OK",
            headers = headers,
            stream = LimitedInputStream(raw, length),
        )
    }

    fun isFullyCached(items: List<ManifestItem>): Boolean {
        // An empty list counts as fully cached. Any missing or empty file fails the check, and so
        // does a size mismatch when the manifest gives a positive size.
        if (items.isEmpty()) return true
        for (item in items) {
            val localFile = index[item.id] ?: return false
            if (!localFile.isFile || localFile.length() <= 0L) return false
            if (item.fileSizeBytes > 0 && localFile.length() != item.fileSizeBytes) return false
        }
        return true
    }

    suspend fun precacheAll(
        items: List<ManifestItem>,
        onProgress: (Int, Int, String) -> Unit,
        extraRetainIds: Collection<String> = emptyList(),
    ) = withContext(Dispatchers.IO) {
        check(::mediaDir.isInitialized) { "Media cache not initialized" }
        // The loop variable index shadows the map, which is why the failure branch reaches the map
        // through the object name.
        for ((index, item) in items.withIndex()) {
            try {
                cacheItem(item)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Cache failed for ${item.name}: ${e.message}", e)
                this@MediaCacheManager.index.remove(item.id)
            }
            // Progress is reported after every item, even a failed one, as (done, total, name).
            onProgress(index + 1, items.size, item.name)
        }
        // Anything not in this manifest or in extraRetainIds is deleted. If both are empty,
        // evictNotIn receives an empty set and removes every file.
        retainOnly(items.map { it.id } + extraRetainIds)
    }

    fun retainOnly(keepIds: Collection<String>) {
        applyCachePolicy(activeIds = keepIds, pinnedIds = keepIds)
    }

    /**
     * Dual-zone storage cleaner:
     * - Layer 1 (NEXT): evicted first when disk low; protected in normal operation.
     * - Layer 2 (ACTIVE + PINNED): never deleted.
     */
    fun applyCachePolicy(
        activeIds: Collection<String>,
        pinnedIds: Collection<String> = emptyList(),
        nextIds: Collection<String> = emptyList(),
    ) {
        if (!::mediaDir.isInitialized) return
        // Active and pinned ids are merged into one protected set. NEXT ids are kept only while
        // free space stays at or above LOW_DISK_MB.
        val activeSet = (activeIds + pinnedIds).toSet()
        val nextSet = nextIds.toSet()
        val allSet = activeSet + nextSet

        evictNotIn(allSet)
        // The low-disk pass runs only when some ids are protected, because evicting to an empty
        // set would wipe the folder.
        if (activeSet.isNotEmpty() && getAvailableStorageMb() < LOW_DISK_MB) {
            evictNotIn(activeSet)
            Log.w(TAG, "Low disk: evicted NEXT cache, kept ${activeSet.size} pinned/active")
        }
    }

    private fun evictNotIn(keep: Set<String>) {
        mediaDir.listFiles()?.forEach { file ->
            if (!file.isFile) return@forEach
            val mediaId = file.nameWithoutExtension.removeSuffix(".tmp")
            // An empty keep set matches every file, so the whole folder is cleared. Both the raw
            // name and the derived id are removed from the index so no entry points at a deleted
            // file.
            if (keep.isEmpty() || mediaId !in keep) {
                file.delete()
                index.remove(file.nameWithoutExtension)
                index.remove(mediaId)
            }
        }
    }

    private suspend fun cacheItem(item: ManifestItem) {
        // The id becomes part of a file name, so only 1–128 letters, digits, underscores or
        // hyphens are accepted. A rejected id is skipped without throwing, and precacheAll still
        // counts it.
        if (!SAFE_MEDIA_ID.matches(item.id)) {
            Log.e(TAG, "Rejected unsafe media id: ${item.id}")
            return
        }
        val existing = index[item.id]
        // An existing non-empty file is reused when the manifest has no size or the sizes match.
        // Otherwise it is downloaded again.
        if (existing != null && existing.isFile && existing.length() > 0) {
            if (item.fileSizeBytes <= 0 || existing.length() == item.fileSizeBytes) return
        }

        val directUrl = NetworkModule.resolveDeviceReachableUrl(item.cdnUrl).ifBlank {
            throw IOException("Missing CDN URL for ${item.id}")
        }
        val extension = extensionFromUrl(directUrl, item.type)
        val destination = File(mediaDir, "${item.id}$extension")
        val mediaRoot = mediaDir.canonicalFile
        val canonicalDestination = destination.canonicalFile
        // The resolved destination must sit directly in the media folder, so a name that resolves
        // anywhere else is refused.
        if (canonicalDestination.parentFile != mediaRoot) {
            throw IOException("Rejected cache path for ${item.id}")
        }
        // Data is written to a temporary name first, so a partial download never replaces a good
        // file under the indexed name.
        val tmpFile = File(mediaDir, "${item.id}$extension.tmp")

        // Primary: direct GET to CDN (device-reachable URL)
        try {
            downloadFile(directUrl, tmpFile)
        } catch (e: Exception) {
            Log.w(TAG, "Direct GET failed for ${item.id}, trying signed download: ${e.message}")
            // The fallback asks the API for a signed URL. If that download also throws, the
            // exception reaches precacheAll's handler.
            val signed = NetworkModule.api.getMediaDownload(item.id)
            val downloadUrl = NetworkModule.resolveDeviceReachableUrl(signed.url)
            downloadFile(downloadUrl, tmpFile)
        }

        if (!tmpFile.exists() || tmpFile.length() <= 0) {
            tmpFile.delete()
            throw IOException("Empty download for $directUrl")
        }
        if (destination.exists()) destination.delete()
        // When rename fails, the code copies the file and then deletes the temporary one, which
        // gives the same end state.
        if (!tmpFile.renameTo(destination)) {
            tmpFile.copyTo(destination, overwrite = true)
            tmpFile.delete()
        }

        index[item.id] = destination
        Log.i(TAG, "Cached ${item.name} from $directUrl (${destination.length()} bytes)")
    }

    private fun downloadFile(url: String, destination: File) {
        val request = Request.Builder().url(url).get().build()
        // use closes the response on both success and error paths. A non-2xx status throws before
        // anything is written.
        NetworkModule.externalClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Download failed: HTTP ${response.code} for $url")
            }
            val body = response.body ?: throw IOException("Empty body for $url")
            FileOutputStream(destination).use { output ->
                body.byteStream().use { input -> input.copyTo(output) }
            }
        }
    }

    private fun rebuildIndex() {
        index.clear()
        mediaDir.listFiles()?.forEach { file ->
            if (file.isFile && !file.name.endsWith(".tmp")) {
                index[file.nameWithoutExtension] = file
            }
        }
    }

    private fun cleanupUnusedFiles(currentItems: List<ManifestItem>) {
        val keepIds = currentItems.map { it.id }.toSet()
        mediaDir.listFiles()?.forEach { file ->
            val mediaId = file.nameWithoutExtension.removeSuffix(".tmp")
            if (mediaId !in keepIds) {
                file.delete()
                index.remove(file.nameWithoutExtension)
            }
        }
    }

    private fun getAvailableStorageMb(): Double {
        // For example, 51200 free blocks of 4096 bytes gives 200.0 MB, which is not below
        // LOW_DISK_MB, so NEXT files survive.
        val stat = StatFs(mediaDir.path)
        return stat.availableBlocksLong * stat.blockSizeLong / (1024.0 * 1024.0)
    }

    private fun extensionFromUrl(url: String, type: String): String {
        val pathSegment = url.substringBefore('?').substringBefore('#')
        val dot = pathSegment.substringAfterLast('.', "")
        if (dot.isNotEmpty() && dot.length <= 8 && '/' !in dot) {
            return ".${dot.lowercase(Locale.ROOT)}"
        }
        return if (type == "video") ".mp4" else if (type == "image") ".jpg" else ".bin"
    }

    private fun rangeHeader(request: WebResourceRequest): String? =
        request.requestHeaders["Range"] ?: request.requestHeaders["range"]

    private fun corsHeaders(): Map<String, String> = linkedMapOf(
        "Access-Control-Allow-Origin" to "*",
        "Access-Control-Allow-Methods" to "GET, HEAD, OPTIONS",
        "Access-Control-Allow-Headers" to "Range",
        "Access-Control-Expose-Headers" to "Content-Length, Content-Range, Accept-Ranges",
        "Accept-Ranges" to "bytes",
    )

    /**
     * Media responses pass a null encoding, since their bodies are binary.
     */
    private fun toWebResponse(media: CachedMedia?): WebResourceResponse {
        if (media == null) {
            return WebResourceResponse(
                "text/plain", "utf-8", 404, "Not Found", corsHeaders(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
        return WebResourceResponse(
            media.mimeType,
            null,
            media.statusCode,
            media.reasonPhrase,
            media.headers,
            media.stream,
        )
    }

    private fun assetResponse(context: Context, name: String, mime: String): WebResourceResponse {
        return try {
            WebResourceResponse(
                mime,
                if (mime.startsWith("text") || mime.contains("javascript")) "utf-8" else null,
                200,
                "OK",
                corsHeaders(),
                context.assets.open(name),
            )
        } catch (e: Exception) {
            // assets.open throws for a missing asset, and that case is turned into a 404 instead
            // of crashing the WebView.
            Log.e(TAG, "Missing asset $name", e)
            WebResourceResponse(
                "text/plain", "utf-8", 404, "Not Found", corsHeaders(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
    }

    private fun mimeType(file: File): String {
        val ext = file.extension.lowercase(Locale.ROOT)
        val mapped = when (ext) {
            "mp4" -> "video/mp4"
            "webm" -> "video/webm"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        }
        // When the extension gives no type, or only the generic binary type, the code falls back
        // to reading the file header.
        if (mapped != null && mapped != "application/octet-stream") return mapped
        return sniffMime(file)
    }

    private fun sniffMime(file: File): String {
        return try {
            FileInputStream(file).use { input ->
                val header = ByteArray(12)
                val read = input.read(header)
                // Each check requires a full 12-byte read, so shorter files are reported as
                // application/octet-stream.
                when {
                    read >= 12 && String(header, 4, 4, Charsets.US_ASCII) == "ftyp" -> "video/mp4"
                    read >= 12 && header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte() -> "image/jpeg"
                    read >= 12 && header[0] == 0x89.toByte() && header[1] == 0x50.toByte() -> "image/png"
                    else -> "application/octet-stream"
                }
            }
        } catch (_: Exception) {
            "application/octet-stream"
        }
    }

    const val MEDIA_URL_SCHEME = "signage-media"
    const val LOCAL_HOST = "signage.local"
    private const val LOCAL_ORIGIN = "https://$LOCAL_HOST"
    /**
     * Anchored at both ends, so the whole id must match, not just part of it.
     */
    private val SAFE_MEDIA_ID = Regex("^[A-Za-z0-9_-]{1,128}$")
    private const val LOW_DISK_MB = 200.0

    /**
     * Carries status, headers and an open body stream, so a response can be built without touching
     * the file again.
     */
    data class CachedMedia(
        val mimeType: String,
        val statusCode: Int,
        val reasonPhrase: String,
        val headers: Map<String, String>,
        val stream: InputStream,
    )

    private fun skipFully(input: InputStream, bytes: Long) {
        var remaining = bytes
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            // skip may return 0 before the end of the file. Reading one byte either makes progress
            // or detects the end, in which case the loop stops early instead of spinning.
            if (skipped <= 0) {
                if (input.read() == -1) return
                remaining--
            } else {
                remaining -= skipped
            }
        }
    }

    private fun parseByteRange(header: String, length: Long): Pair<Long, Long>? {
        if (length <= 0) return null
        // Only the first range of a list is used, and the "bytes=" prefix is optional. With length
        // 1000, "-300" gives 700–999, "-5000" gives 0–999, "500-" gives 500–999, "900-2000" gives
        // 900–999, and "1000-" gives null.
        val spec = header.trim().removePrefix("bytes=").substringBefore(',')
        val parts = spec.split('-', limit = 2)
        if (parts.size != 2) return null
        val start: Long
        val end: Long
        if (parts[0].isEmpty()) {
            val suffix = parts[1].toLongOrNull() ?: return null
            if (suffix <= 0) return null
            start = (length - suffix).coerceAtLeast(0)
            end = length - 1
        } else {
            start = parts[0].toLongOrNull() ?: return null
            end = if (parts[1].isEmpty()) length - 1 else parts[1].toLongOrNull() ?: return null
        }
        // The start must lie inside the file, while an end past the file is clamped to the last
        // byte, not rejected.
        if (start < 0 || start >= length || end < start) return null
        return start to end.coerceAtMost(length - 1)
    }

    /**
     * Reads never go past the remaining count, after which the stream reports the end even if the
     * file has more data.
     */
    private class LimitedInputStream(
        private val source: InputStream,
        private var remaining: Long,
    ) : FilterInputStream(source) {
        override fun read(): Int {
            if (remaining <= 0) return -1
            val value = source.read()
            if (value >= 0) remaining--
            return value
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (remaining <= 0) return -1
            // The requested length is shrunk to remaining before reading. A count of -1 from the
            // source passes through unchanged.
            val count = source.read(b, off, minOf(len.toLong(), remaining).toInt())
            if (count > 0) remaining -= count
            return count
        }
    }
}
