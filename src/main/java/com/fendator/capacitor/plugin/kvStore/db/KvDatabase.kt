/*
 * Holds one Room database per process, built lazily with double-checked locking on the volatile
 * instance, and exposes the entry DAO.
 */
package com.fendator.capacitor.plugin.kvStore.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [KVEntry::class], version = 1, exportSchema = false)
internal abstract class KvDatabase : RoomDatabase() {
    abstract fun kvEntryDao(): KvEntryDao

    companion object {
        @Volatile private var instance: KvDatabase? = null

        /**
         * The second null check inside synchronized stops two threads from both building a
         * database.
         */
        fun get(context: Context): KvDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, KvDatabase::class.java, "fendator_kv_store.db")
                .build().also { instance = it }
        }
    }
}
