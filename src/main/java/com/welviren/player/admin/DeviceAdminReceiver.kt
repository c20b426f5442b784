package com.welviren.player.admin

/**
 * The app's device admin; as device owner it lets RemoteCommandHandler reboot the device.
 */
class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver()
