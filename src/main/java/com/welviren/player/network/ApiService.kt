/*
 * Declares the suspend HTTP calls a player device makes to its backend through Retrofit:
 * registration and pairing, heartbeats, commands and their acks, assignment and playlist
 * manifests, media downloads, playback and LAN sync reports, screenshots and token rotation. Some
 * routes put the device id in the path. The "me" routes take no device id at all.
 */
package com.welviren.player.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    @POST("devices/register")
    suspend fun registerDevice(@Body body: RegisterDeviceRequest): RegisterDeviceResponse

    @GET("devices/pairing-status/{code}")
    suspend fun getPairingStatus(@Path("code") code: String): PairingStatusResponse

    /**
     * The reply is read as an untyped map, like the other report and ack calls here.
     */
    @POST("devices/{id}/heartbeat")
    suspend fun sendHeartbeat(@Path("id") deviceId: String, @Body body: HeartbeatRequest): Map<String, Any>

    @GET("devices/me/commands")
    suspend fun listPendingCommands(): PendingCommandsResponse

    @POST("devices/me/commands/{commandId}/ack")
    suspend fun ackCommand(
        @Path("commandId") commandId: String,
        @Body body: CommandAckRequest
    ): Map<String, Any>

    /**
     * Retrofit leaves out a null If-None-Match header. The raw Response is kept so the caller can
     * read the status and headers, since a 304 reply has no body.
     */
    @GET("devices/me/assignment")
    suspend fun getMyAssignment(
        @Header("If-None-Match") ifNoneMatch: String? = null
    ): Response<AssignmentResponse>

    @GET("playlists/{id}/manifest")
    suspend fun getPlaylistManifest(@Path("id") playlistId: String): PlaylistManifest

    @GET("devices/me/media/{mediaId}/download")
    suspend fun getMediaDownload(@Path("mediaId") mediaId: String): MediaDownloadResponse

    @POST("devices/{id}/playback-event")
    suspend fun reportPlaybackEvent(@Path("id") deviceId: String, @Body body: PlaybackEventRequest): Map<String, Any>

    /**
     * Screenshot upload takes two calls: this one fetches the upload URL, and confirmScreenshot is
     * the second.
     */
    @POST("devices/{id}/screenshot-upload-url")
    suspend fun getScreenshotUploadUrl(@Path("id") deviceId: String): ScreenshotUploadUrlResponse

    @POST("devices/{id}/screenshot/confirm")
    suspend fun confirmScreenshot(@Path("id") deviceId: String, @Body body: ScreenshotConfirmRequest): Map<String, Any>

    @POST("devices/me/token")
    suspend fun rotateToken(): TokenRotateResponse

    @POST("devices/{id}/lan-sync-event")
    suspend fun reportLanSyncEvent(@Path("id") deviceId: String, @Body body: LanSyncEventRequest): Map<String, Any>
}
