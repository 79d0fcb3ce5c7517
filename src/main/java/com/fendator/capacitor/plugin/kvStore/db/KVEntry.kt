/*
 * Room row for one key-value entry, plus the two timestamps returned as entry metadata.
 */
package com.fendator.capacitor.plugin.kvStore.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "kv_entry")
data class KVEntry(
    @PrimaryKey val key: String,
    val value: String,
    val createdAt: Long,
    val updatedAt: Long,
    val expiresAt: Long?,
)

data class TimestampedEntryMetadata(
    val createdAt: Long,
    val updatedAt: Long,
)
