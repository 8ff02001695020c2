package com.veltevik.canteen.data.repository

import com.veltevik.canteen.data.model.Dynamic
import com.veltevik.canteen.data.model.UserInteraction
import com.veltevik.canteen.util.AppLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object MenuRepo {

    // ── 在线时优先取云端数据，失败或离线时按菜品过滤本地缓存 ──

    suspend fun interactions(dishId: String): List<UserInteraction> {
        if (isOnline()) {
            // Only a null result falls back to the cache. An empty cloud list is returned as is.
            cloud { api.getInteractions("eq.$dishId") }?.let { return it }
        }
        return SharedStore.interactions.filter { it.dish_id == dishId }
    }

    suspend fun allInteractions(): List<UserInteraction> {
        if (!SharedStore.isCacheFresh()) {
            val remote = cloudRetry { api.getAllInteractions() }
            if (remote != null) {
                // The cache is cleared only after a non-null fetch, so a failed fetch keeps the
                // old entries.
                SharedStore.interactions.clear()
                SharedStore.interactions.addAll(remote)
                SharedStore.saveInteractions()
            }
            // 远端失败时返回本地缓存
            return SharedStore.interactions.toList()
        }
        return SharedStore.interactions.toList()
    }

    /**
     * Always fetches, unlike allInteractions, which skips the network while the cache is fresh.
     */
    suspend fun refreshInteractions(): List<UserInteraction> {
        val remote = cloudRetry { api.getAllInteractions() }
        if (remote != null) {
            SharedStore.interactions.clear()
            SharedStore.interactions.addAll(remote)
            SharedStore.saveInteractions()
        }
        return SharedStore.interactions.toList()
    }

    // ── 动态：优先增量同步，失败时全量同步，再失败时返回缓存 ──
    suspend fun dynamics(): List<Dynamic> {
        AppLog.i("MenuRepo", "dynamics() called: isOnline=${isOnline()} cachedSize=${SharedStore.dynamics.size}")
        if (!isOnline()) {
            AppLog.i("MenuRepo", "dynamics: offline, returning cached ${SharedStore.dynamics.size}")
            return SharedStore.dynamics.sortedWith(
                compareByDescending<Dynamic> { it.created_at }.thenByDescending { it.id }
            )
        }

        val lastSync = SharedStore.getDynamicsSyncTime()
        // A full sync is needed if no sync time was ever saved (0) or the cache is empty, since an
        // incremental merge needs a base to merge into.
        val needsFullSync = lastSync == 0L || SharedStore.dynamics.isEmpty()
        AppLog.i("MenuRepo", "dynamics: lastSync=$lastSync needFullSync=$needsFullSync")

        if (!needsFullSync) {
            // A new formatter per call, since SimpleDateFormat keeps mutable state. The pattern
            // has no zone suffix, so the zone is pinned to UTC. Milliseconds are dropped: a
            // lastSync of 1500 ms is sent as the whole second at 1000 ms.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val sinceIso = sdf.format(Date(lastSync))
            AppLog.i("MenuRepo", "dynamics: incremental fetch since=$sinceIso")
            val incremental = cloud { api.getDynamicsSince("gt.$sinceIso") }
            if (incremental != null) {
                AppLog.i("MenuRepo", "dynamics incremental: received ${incremental.size} items")
                if (incremental.isNotEmpty()) {
                    mergeDynamics(incremental)
                    AppLog.i("MenuRepo", "dynamics incremental: merged, total=${SharedStore.dynamics.size}")
                }
                // The sync time is saved even when the incremental fetch returned nothing new.
                SharedStore.saveDynamicsSyncTime()
                SharedStore.saveDynamics()
                AppLog.i("MenuRepo", "dynamics incremental DONE: total=${SharedStore.dynamics.size} cacheSaved")
                return SharedStore.dynamics.sortedWith(
                    compareByDescending<Dynamic> { it.created_at }.thenByDescending { it.id }
                )
            }
            // Only a null (failed) incremental fetch reaches the full sync. An empty result
            // returned above.
            AppLog.i("MenuRepo", "dynamics incremental FAILED (null), falling back to full sync")
            // 增量同步失败，fallthrough 到全量同步
        }

        AppLog.i("MenuRepo", "dynamics: starting full sync")
        val remote = cloud { api.getDynamics() }
        if (remote != null) {
            SharedStore.dynamics.clear()
            SharedStore.dynamics.addAll(remote)
            SharedStore.saveDynamics()
            SharedStore.saveDynamicsSyncTime()
            AppLog.i("MenuRepo", "dynamics full sync DONE: loaded ${remote.size}, cacheSaved")
            return remote.sortedWith(
                compareByDescending<Dynamic> { it.created_at }.thenByDescending { it.id }
            )
        }
        AppLog.i("MenuRepo", "dynamics full sync FAILED, returning cached=${SharedStore.dynamics.size}")
        return SharedStore.dynamics.sortedWith(
            compareByDescending<Dynamic> { it.created_at }.thenByDescending { it.id }
        )
    }

}
