/*
 * Sets the instance singleton at process start, then passes the application to AppDatabase.get and
 * LanSyncManager.init.
 */
package com.welviren.player

import android.app.Application
import com.welviren.player.storage.AppDatabase
import com.welviren.player.sync.LanSyncManager

class PlayerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // This is set first, so reads of instance during the next calls find it.
        instance = this
        AppDatabase.get(this)
        LanSyncManager.init(this)
    }

    companion object {
        lateinit var instance: PlayerApplication
            private set
    }
}
