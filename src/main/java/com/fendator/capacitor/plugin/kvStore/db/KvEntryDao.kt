/*
 * Room data access for the kv_entry table, keyed by `key`. It reads, upserts and deletes single
 * rows, bulk-deletes rows whose optional expiresAt has passed, and reads creation and update times
 * only for entries that are still live.
 */
package com.fendator.capacitor.plugin.kvStore.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface KvEntryDao {
    @Query("""
        SELECT *
        FROM kv_entry
        WHERE `key` = :key
        LIMIT 1
    """)
    /**
     * Returns the row even when expiresAt has already passed, because only the other two queries
     * look at expiry.
     */
    suspend fun getByKey(key: String): KVEntry?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(entry: KVEntry)

    @Query("""
        DELETE
        FROM kv_entry
        WHERE `key` = :key
    """)
    suspend fun removeByKey(key: String)

    @Query("""
        DELETE
        FROM kv_entry
        WHERE `expiresAt` IS NOT NULL
          AND `expiresAt` < :timestamp
    """)
    /**
     * The comparison is strict. With expiresAt 100 and timestamp 100, the row is kept here, yet
     * getTimestampedEntryMetadata with 100 already hides it, since that query needs expiresAt >
     * 100.
     */
    suspend fun evictExpired(timestamp: Long)

    // A null timestamp skips the expiry check
    @Query("""
        SELECT createdAt, updatedAt
        FROM kv_entry
        WHERE `key` = :key AND (:currentTimestamp IS NULL OR `expiresAt` IS NULL OR `expiresAt` > :currentTimestamp)
        LIMIT 1
    """)
    suspend fun getTimestampedEntryMetadata(key: String, currentTimestamp: Long?): TimestampedEntryMetadata?
}
