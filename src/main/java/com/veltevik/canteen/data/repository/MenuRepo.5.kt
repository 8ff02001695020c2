package com.veltevik.canteen.data.repository

import com.veltevik.canteen.data.model.TakeoutOrder
import com.veltevik.canteen.data.model.UserInteraction

object MenuRepo {

    /**
     * A null cloud result falls back to the local takeout list filtered by date.
     */
    suspend fun takeoutOrders(date: String): List<TakeoutOrder> =
        if (isOnline()) cloud { api.getTakeout("eq.$date") } ?: SharedStore.takeout.filter { it.date == date } else SharedStore.takeout.filter { it.date == date }

    // ── Menus ────────────────────────────────────────────────────────────────

    suspend fun removeMenu(id: String) {
        if (isOnline()) cloud { api.deleteMenu("eq.$id") }
    }

    suspend fun removeMenusByDate(date: String) {
        ((if (isOnline()) cloud { api.getMenus("eq.$date") } else null)
            ?: SharedStore.menus.filter { it.date == date })
            .forEach { if (isOnline()) cloud { api.deleteMenu("eq.${it.id}") } }
        // Local menus for the date are removed even when offline.
        SharedStore.menus.removeAll { it.date == date }
        SharedStore.saveMenus()
    }

    // ── Takeout ──────────────────────────────────────────────────────────────

    private fun mergeTakeout(cloud: List<TakeoutOrder>) { cloud.forEach { o -> if (SharedStore.takeout.none { it.id == o.id }) SharedStore.takeout.add(o) } }

    // ── Interactions ──────────────────────────────────────────────────────────

    suspend fun submitInteraction(i: UserInteraction) {
        // A blank id gets a generated one, "ix-" plus the current millis and a random number from
        // 1000 to 9999.
        val int = if (i.id.isBlank()) i.copy(id = "ix-" + System.currentTimeMillis() + "-" + (1000..9999).random()) else i
        // Drops any earlier interaction for this dish and user, locally and in the cloud, so only
        // one per pair remains.
        removeInteraction(int.dish_id, int.user_id)
        SharedStore.interactions.add(int)
        if (!isOnline()) return
        cloud { api.insertInteraction(int) }
    }

    suspend fun removeInteraction(dishId: String, userId: String) {
        SharedStore.interactions.removeAll { it.dish_id == dishId && it.user_id == userId }
        if (isOnline()) cloud { api.deleteInteraction("eq.$dishId", "eq.$userId") }
    }
}
