/*
 * Builds the player's HTTP stack once and shares it: a Retrofit API service, an authenticated
 * client for downloads and a bare client for external storage. Both clients are created lazily on
 * first use. The API client's interceptor reads authToken on every request, so setting or clearing
 * the token changes later calls with no rebuild. resolveDeviceReachableUrl moves local storage
 * links onto the API host before they are fetched.
 */
package com.welviren.player.network

import android.net.Uri
import com.welviren.player.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {
    /**
     * Volatile because OkHttp threads read it on every request; null means no Authorization header
     * is sent.
     */
    @Volatile var authToken: String? = null

    private val logging = HttpLoggingInterceptor().apply {
        // Only debug builds log, and BASIC prints request and response lines without headers or
        // bodies.
        level = if (BuildConfig.DEBUG) {
            HttpLoggingInterceptor.Level.BASIC
        } else {
            HttpLoggingInterceptor.Level.NONE
        }
    }

    /**
     * header() replaces any existing value, so these headers overwrite the same names on the
     * incoming request.
     */
    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        val builder = original.newBuilder()
        authToken?.let {
            builder.header("Authorization", "Bearer $it")
        }
        // Advertise the manifest and API versions this player understands.
        builder.header("X-Manifest-Version", "1")
        builder.header("X-API-Version", "1")
        chain.proceed(builder.build())
    }

    /**
     * The auth interceptor is added first, so the logger sees each request after the token and
     * version headers are set.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .build()
    }

    /**
     * Has no interceptors, so the token and version headers never reach third-party storage hosts.
     */
    private val storageClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            // No read/write deadline for large media transfers; redirects are followed.
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    val api: ApiService by lazy {
        // baseUrl must end with a trailing slash so relative endpoint paths
        // resolve under "/api/" instead of replacing the last path segment.
        Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL.ensureTrailingSlash())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Same instance as the API client, so downloads carry the bearer token.
     */
    fun downloadClient(): OkHttpClient = client

    fun externalClient(): OkHttpClient = storageClient

    // Rewrites local storage URLs (/api/storage/..., localhost, 127.0.0.1) onto
    // the API host so the device can reach them; object-storage URLs stay as they are.
    fun resolveDeviceReachableUrl(url: String): String {
        // Blank input is returned unchanged before any parsing.
        if (url.isBlank()) return url

        val parsed = Uri.parse(url)
        if (parsed.isObjectStorageUrl()) return url

        val apiUri = Uri.parse(BuildConfig.API_BASE_URL)
        val apiHost = apiUri.host ?: return url
        // Uri.port is -1 when the base URL has no explicit port; the authority then omits it.
        val apiPort = apiUri.port.takeIf { it != -1 }
        val scheme = apiUri.scheme ?: "http"
        val path = parsed.path.orEmpty()
        val isLocalStorage = path.contains("/api/storage/") ||
            parsed.host == "localhost" ||
            parsed.host == "127.0.0.1"
        if (!isLocalStorage) return url

        val authority = if (apiPort != null) "$apiHost:$apiPort" else apiHost
        return parsed.buildUpon()
            .scheme(scheme)
            .encodedAuthority(authority)
            .build()
            .toString()
    }

    private fun Uri.isObjectStorageUrl(): Boolean {
        // A URL with no host is not object storage, so it goes on to the local check.
        val objectStorageHost = host?.lowercase() ?: return false
        return objectStorageHost.endsWith(".r2.dev") ||
            objectStorageHost.endsWith(".r2.cloudflarestorage.com")
    }

    private fun String.ensureTrailingSlash(): String =
        if (endsWith("/")) this else "$this/"
}
