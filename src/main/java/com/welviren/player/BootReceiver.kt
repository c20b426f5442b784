/*
 * On device boot, opens the main player screen when a stored device session exists, and otherwise
 * the pairing screen.
 */
package com.welviren.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welviren.player.pairing.PairingActivity
import com.welviren.player.storage.DeviceSessionStore

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Every other broadcast is ignored, and so is a null intent.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return

        val isPaired = DeviceSessionStore.get(context) != null
        val target =
            if (isPaired) {
                MainActivity::class.java
            } else {
                PairingActivity::class.java
            }

        val launch =
            Intent(context, target).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        context.startActivity(launch)
    }
}
