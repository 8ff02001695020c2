package com.veltevik.canteen.data.repository

import com.veltevik.canteen.data.model.TakeoutOrder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class MenuRepo {

    // ─── Takeout ───
    suspend fun toggleTakeoutPickedUp(orderId: String, pickedUp: Boolean): Boolean {
        if (!isOnline()) return false
        val body = buildJsonObject { put("picked_up", JsonPrimitive(pickedUp)) }
        val ok = cloud { api.updateTakeoutMap("eq.$orderId", body) } != null
        if (ok) {
            // The local copy changes only after the cloud update succeeds, and an order missing
            // locally is left alone.
            val idx = SharedStore.takeout.indexOfFirst { it.id == orderId }
            if (idx >= 0) {
                SharedStore.takeout[idx] = SharedStore.takeout[idx].copy(picked_up = pickedUp)
            }
        }
        return ok
    }

    suspend fun submitTakeout(o: TakeoutOrder): Boolean {
        // Orders without an id get a generated one before upload
        val built = if (o.id.isBlank()) o.copy(
            id = "to-${System.currentTimeMillis()}-${(1000..9999).random()}"
        ) else o
        // When offline, the cloud is never called and nothing is stored locally.
        val ok = isOnline() && cloud {
            api.insertTakeout(built)
        } != null
        if (ok) SharedStore.takeout.add(built)
        return ok
    }

    suspend fun cancelTakeout(userId: String, date: String): Boolean {
        if (!isOnline()) return false
        val rows = cloud { api.getTakeoutByUser("eq.$date", "eq.$userId") } ?: return false
        // Failed deletes are ignored; once the lookup succeeds, local entries are removed and true
        // is returned.
        rows.forEach { cloud { api.deleteTakeout("eq.${it.id}") } }
        SharedStore.takeout.removeAll { it.user_id == userId && it.date == date }
        return true
    }

    suspend fun getUserTakeout(userId: String, date: String): TakeoutOrder? {
        if (isOnline()) {
            // An empty or failed cloud lookup falls back to the local store
            cloud { api.getTakeoutByUser("eq.$date", "eq.$userId") }?.let { if (it.isNotEmpty()) return it.first() }
        }
        return SharedStore.takeout.find { it.user_id == userId && it.date == date }
    }

}
