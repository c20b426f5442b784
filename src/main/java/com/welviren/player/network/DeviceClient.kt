package com.welviren.player.network

import com.welviren.player.remote.RemoteCommandHandler
import retrofit2.HttpException

object DeviceClient {
    @Volatile private var assignmentEtag: String? = null

    @Volatile private var lastAssignment: AssignmentResponse? = null

    suspend fun getMyAssignment(force: Boolean = false): AssignmentResponse? {
        // Dropping the ETag makes the request unconditional, forcing a full body instead of 304.
        if (force) {
            assignmentEtag = null
        }
        val res = NetworkModule.api.getMyAssignment(assignmentEtag)
        // Commands drain only on 304 or success; other statuses throw first.
        return when {
            // Null when nothing is cached, as after clearAssignmentEtag.
            res.code() == 304 -> {
                drainPendingCommands()
                // Sin cambios: asignación cacheada con el tercer y cuarto campo vaciados
                lastAssignment?.copy(serverTimeUtc = null, serverTimeIso = null)
            }
            res.isSuccessful -> {
                // Without an etag header the previous tag stays.
                res.headers()["etag"]?.let { assignmentEtag = it }
                drainPendingCommands()
                lastAssignment = res.body()
                lastAssignment
            }
            else -> throw HttpException(res)
        }
    }

    /**
     * Suspendida pero silenciosa: cualquier error de red no debe romper
     * el ciclo de polling. El próximo tick lo reintenta naturalmente.
     */
    suspend fun drainPendingCommands() {
        val items = runCatching { NetworkModule.api.listPendingCommands().items }.getOrNull() ?: return
        items.forEach { cmd ->
            RemoteCommandHandler.dispatch(cmd.socketEvent, cmd.id, cmd.payload)
        }
    }

    fun clearAssignmentEtag() {
        assignmentEtag = null
        lastAssignment = null
    }

    fun getAssignmentEtag(): String? = assignmentEtag
}
