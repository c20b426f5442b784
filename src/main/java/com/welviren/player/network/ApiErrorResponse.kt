/*
 * Holds an error reply's optional message and statusCode, read by Gson.
 */
package com.welviren.player.network

import com.google.gson.annotations.SerializedName

data class ApiErrorResponse(
    val message: String?,
    @SerializedName("statusCode") val statusCode: Int? = null
)
