/*
 * Downloads an update APK into the app cache and rejects it when it is too small or when an
 * optional SHA-256 does not match. It then opens the system installer on the file through a
 * FileProvider URI. Every failed check deletes the file and throws before any install prompt
 * appears.
 */
package com.welviren.player.remote

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider

import com.welviren.player.BuildConfig
import com.welviren.player.network.NetworkModule

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

import okhttp3.Request

/**
 * Downloads an update APK and opens the Android package installer.
 */
object PlayerUpdateInstaller {
    private const val TAG = "PlayerUpdate"

    // Versions at or below this player's own version code are not installed.
    fun shouldSkip(versionCode: Int?): Boolean =
        versionCode != null && versionCode <= BuildConfig.VERSION_CODE

    @Throws(IOException::class)
    fun downloadAndPromptInstall(
        context: Context,
        url: String,
        expectedSha256: String?,
    ) {
        // The file name is fixed, so any earlier download is removed first and only one APK is
        // kept in the cache.
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val apk = File(dir, "player.apk")
        if (apk.exists()) {
            apk.delete()
        }

        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        // execute blocks the calling thread, so this must run off the main thread; use closes the
        // response even when a check inside it throws.
        NetworkModule.externalClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("APK download failed: HTTP ${response.code}")
            }
            val body = response.body ?: throw IllegalStateException("Empty APK response")
            FileOutputStream(apk).use { output -> body.byteStream().copyTo(output) }
        }

        // A body under 1024 bytes is rejected before any checksum work is done.
        if (apk.length() < 1024L) {
            apk.delete()
            throw IllegalStateException("Downloaded APK is too small")
        }

        // A null or blank checksum skips verification. Otherwise the value is trimmed and
        // lowercased, so an uppercase hex digest still matches, and it must be exactly 64 hex
        // digits before it is compared.
        expectedSha256?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }?.let { expected ->
            if (expected.length != 64 || !expected.all { it in '0'..'9' || it in 'a'..'f' }) {
                apk.delete()
                throw IllegalStateException("Invalid APK checksum format")
            }
            val actual = sha256Hex(apk)
            if (actual != expected) {
                apk.delete()
                throw IllegalStateException("APK checksum mismatch")
            }
        }

        promptInstall(context, apk)
    }

    private fun promptInstall(context: Context, apk: File) {
        if (!context.packageManager.canRequestPackageInstalls()) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            context.startActivity(settingsIntent)
            Log.i(TAG, "Asked user to allow installs from this app, then opening installer")
        }

        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk,
        )
        // The read-grant flag lets the installer open the content URI. That URI is resolved
        // against the authority packageName plus .fileprovider.
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(install)
        Log.i(TAG, "Opened Android install prompt for ${apk.absolutePath}")
    }

    /**
     * Streams the file in 8 KiB chunks so the APK is never held in memory whole. Returns 64
     * lowercase hex characters, the same form as the normalized expected value.
     */
    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
