/*
 * Wraps one required urls string, with equality and copy coming from the data class.
 */
package com.welviren.player.network

data class IceServerConfig(
    val urls: String
)
