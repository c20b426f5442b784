/*
 * Lazily creates one holder per process, built on the application context, whose DAOs read device
 * data from the session store.
 */
package com.welviren.player.storage

import android.content.Context

class AppDatabase private constructor(private val context: Context) {
    fun deviceDao(): DeviceDao = DeviceDao(context)

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: AppDatabase(context.applicationContext).also { instance = it }
            }
    }
}
