/*
 * Checks that a boot-completed broadcast to the app's own package starts the pairing screen when
 * no session is stored and the player screen once one is, and that an unrelated broadcast starts
 * nothing.
 */
package com.welviren.player

import android.content.Intent
import com.welviren.player.pairing.PairingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun boot(action: String?): Intent? {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        idleMain()
        // nextStartedActivity is taken off the queue when read, so each call sees only what this
        // broadcast started, or null.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun bootOpensPairingWithoutSessionAndPlayerWithOne() {
        assertEquals(PairingActivity::class.java.name, boot(Intent.ACTION_BOOT_COMPLETED)?.component?.className)
        storeSession()
        assertEquals(MainActivity::class.java.name, boot(Intent.ACTION_BOOT_COMPLETED)?.component?.className)
    }

    @Test
    fun otherBroadcastsOpenNothing() {
        storeSession()
        assertNull(boot(Intent.ACTION_POWER_CONNECTED))
    }
}
