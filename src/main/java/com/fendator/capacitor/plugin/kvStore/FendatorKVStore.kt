/*
 * Every plugin method goes through withKey, which reads the key and runs the work on the IO
 * dispatcher in the plugin's collector scope, turning any exception into a rejection. Entries live
 * in a Room table reached through a lazily fetched DAO. When offline is requested, set first
 * passes the value through the offline cache and stores the string that comes back. That string is
 * also returned to the page. get evicts with the current time before reading, and remove drops
 * both the row and the offline resources kept under the same key.
 */
package com.fendator.capacitor.plugin.kvStore

import app.offline.OfflineCache
import app.offline.OfflineResourceCache
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.FendatorPlugin
import com.fendator.capacitor.plugin.kvStore.db.KVEntry
import com.fendator.capacitor.plugin.kvStore.db.KvDatabase
import com.fendator.capacitor.plugin.kvStore.db.KvEntryDao
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A key-value store for the page. A value may carry its resources offline: they are stored on the
 * device and its links point at the stored files.
 */
@CapacitorPlugin(name = "FendatorKVStore")
class FendatorKVStore : FendatorPlugin() {
    /**
     * Lazy: the DAO comes from the process-wide KvDatabase instance on first use.
     */
    private val dao: KvEntryDao by lazy { KvDatabase.get(context).kvEntryDao() }
    private val offlineCache: OfflineCache by lazy { OfflineResourceCache.create(bridge) }

    @PluginMethod
    fun set(call: PluginCall) = withKey(call) { key ->
        val value = call.getString("value") ?: return@withKey call.reject("`value` not provided")
        // getBoolean with a false default still gives a nullable Boolean, hence the == true
        // checks.
        val stored = if (call.getBoolean("offline", false) == true) {
            val client = (activity.application as App).httpClient
            offlineCache.downloadResources(
                key,
                value,
                call.getBoolean("encrypted", false) == true,
                call.getBoolean("force", false) == true,
                client,
            )
        } else {
            value
        }
        val now = System.currentTimeMillis()
        // Keeps the first creation time across overwrites: a key set at 1000 and again at 5000
        // stores createdAt 1000 and updatedAt 5000.
        val createdAt = dao.getByKey(key)?.createdAt ?: now
        // expiresAt is stored as null when the call omits the field.
        dao.insertOrUpdate(KVEntry(key, stored, createdAt, now, call.data.run { if (has("expiresAt")) getLong("expiresAt") else null }))
        call.resolve(JSObject().put("value", stored))
    }

    @PluginMethod
    fun get(call: PluginCall) = withKey(call) { key ->
        dao.evictExpired(System.currentTimeMillis())
        call.resolve(JSObject().put("value", dao.getByKey(key)?.value))
    }

    @PluginMethod
    fun remove(call: PluginCall) = withKey(call) { key ->
        dao.removeByKey(key)
        // The offline resources share the entry's key, so they are deleted alongside the row.
        offlineCache.delete(key)
        call.resolve()
    }

    @PluginMethod
    fun getMetadata(call: PluginCall) = withKey(call) { key ->
        val metadata = dao.getTimestampedEntryMetadata(key, System.currentTimeMillis())
            ?: return@withKey call.reject("No entry found for key: $key")
        call.resolve(JSObject().put("createdAt", metadata.createdAt).put("updatedAt", metadata.updatedAt))
    }

    private fun withKey(call: PluginCall, block: suspend (String) -> Unit) {
        // A missing key rejects at once, on the calling thread, without starting a coroutine.
        val key = call.getString("key") ?: return call.reject("`key` not provided")
        // Runs on the IO dispatcher in the plugin's scope, which keeps database and network work
        // off the main thread. That scope is cancelled when the plugin is destroyed.
        collectorScope.launch(Dispatchers.IO) {
            try {
                block(key)
            } catch (e: Exception) {
                // Any failure inside the block rejects the call with the exception's message
                // instead of leaving it unanswered.
                call.reject(e.message, e)
            }
        }
    }
}
