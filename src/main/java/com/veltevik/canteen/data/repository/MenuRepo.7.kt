package com.veltevik.canteen.data.repository

import com.veltevik.canteen.data.model.Dynamic
import com.veltevik.canteen.util.AppLog

// This file shows part of the class MenuRepo: the refresh of dynamics from the cloud,
// the updates of a user's phone and device binding, pinning, and inserting dynamics.
// Members used here and declared in other parts:
//   fun isOnline(): Boolean
//   val api: SupabaseApi
//   private suspend fun <T> cloud(block: suspend () -> T): T?
class MenuRepo {

    // Numeric part of a dynamic id, used to order dynamics newest first
    private fun numericIdOf(id: String): Long = id.filter { it.isDigit() }.toLongOrNull() ?: 0L

    // ==================== DYNAMICS ====================
    suspend fun forceRefreshDynamics(): List<Dynamic> {
        AppLog.i("MenuRepo", "forceRefreshDynamics: isOnline=${isOnline()}")
        if (isOnline()) {
            val cloudData = cloud { api.getDynamics() }
            if (cloudData != null) {
                // The cache is replaced only when the cloud call returned data. A failed call
                // leaves the cached dynamics in place.
                SharedStore.dynamics.clear()
                SharedStore.dynamics.addAll(cloudData)
                SharedStore.saveDynamics()
                SharedStore.saveDynamicsSyncTime()
                AppLog.i("MenuRepo", "forceRefreshDynamics: replaced with ${cloudData.size} cloud dynamics")
                // Pinned dynamics come first, then higher numeric ids. The number is every digit
                // of the id joined together, so "d-17-4321" gives 174321.
                return cloudData.sortedWith(compareByDescending<Dynamic> { it.pinned }.thenByDescending { d -> numericIdOf(d.id) })
            }
        }
        AppLog.i("MenuRepo", "forceRefreshDynamics FAILED, returning cached=${SharedStore.dynamics.size}")
        return SharedStore.dynamics.sortedWith(
            compareByDescending<Dynamic> { it.pinned }.thenByDescending { numericIdOf(it.id) }
        )
    }

    // ==================== USER ====================
    suspend fun updateUserPhone(userId: String, phone: String) {
        if (isOnline()) cloud { api.updateUser("eq.$userId", mapOf<String,Any?>("phone" to phone)) }
    }
    suspend fun resetDeviceBinding(userId: String): Boolean {
        if (!isOnline()) return false
        // An empty device_id clears the binding. Returns true only if the cloud call returned a
        // result.
        return cloud { api.updateUser("eq.$userId", mapOf<String,Any?>("device_id" to "")) } != null
    }
    // ==================== DYNAMICS WRITE ====================
    suspend fun togglePin(dynamicId: String, pinned: Boolean): Boolean {
        if (!isOnline()) return false
        return cloud { api.updateDynamic("eq.$dynamicId", mapOf("pinned" to pinned)) } != null
    }
    suspend fun insertDynamic(d: Dynamic) {
        // A blank id gets "d-<millis>-<1000..9999>", so newer generated ids sort first.
        val dd = if (d.id.isBlank()) d.copy(id = "d-${System.currentTimeMillis()}-${(1000..9999).random()}") else d
        if (isOnline()) cloud { api.insertDynamic(dd) }
        // The local copy is added and saved even when offline or when the cloud insert returned
        // nothing.
        SharedStore.dynamics.add(dd); SharedStore.saveDynamics()
    }
}
