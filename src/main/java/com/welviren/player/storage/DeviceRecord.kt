/*
 * Holds only the device id read from the stored pairing.
 */
package com.welviren.player.storage

data class DeviceRecord(val deviceId: String)
