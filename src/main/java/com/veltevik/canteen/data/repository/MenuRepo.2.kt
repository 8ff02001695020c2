package com.veltevik.canteen.data.repository

import com.veltevik.canteen.data.model.Dynamic
import com.veltevik.canteen.data.model.Menu
import com.veltevik.canteen.util.AppLog
import com.veltevik.canteen.util.DateUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class MenuRepo {

    var lastInsertError: String = ""
        private set

    // ── 菜单管理 ─────────────────────────────────────────

    /**
     * 合并某日期区间的菜单：先删除该区间本地旧数据，再用云端结果替换
     */
    private fun mergeMenusRange(cloud: List<Menu>, from: String, to: String) {
        // Dates are compared as strings here, so the range check is only correct while every date
        // uses one fixed-width, zero-padded format. An empty cloud list clears the whole range.
        SharedStore.menus.removeAll { it.date in from..to }
        SharedStore.menus.addAll(cloud)
        SharedStore.saveMenus()
    }

    /**
     * 合并云端 Dynamic 数据到 SharedStore：同 id 替换，否则新增
     */
    private fun mergeDynamics(cloud: List<Dynamic>) {
        for (d in cloud) {
            val idx = SharedStore.dynamics.indexOfFirst { it.id == d.id }
            // If the cloud list repeats an id, the later entry wins.
            if (idx >= 0) SharedStore.dynamics[idx] = d
            else SharedStore.dynamics.add(d)
        }
        SharedStore.saveDynamics()
    }

    suspend fun menusByDate(date: String): List<Menu> {
        val cloud = cloudRetry {
            api.getMenus("eq.$date")
        }
        // On a failed fetch (null), the local cache is returned unchanged.
        if (cloud != null) {
            // 精确合并：只更新查询到的日期，不动其他日期本地缓存
            // 先删除本地该日期中云端已不存在的数据，再合并
            SharedStore.menus.removeAll { it.date == date && cloud.none { m -> m.id == it.id } }
            mergeMenus(cloud)
        }
        return SharedStore.menus.filter { it.date == date }
    }

    suspend fun getAllMenus(): List<Menu> {
        // 拉取今天前后 7 天的菜单，替换本地该区间数据
        val today = DateUtils.today()
        // Throws if DateUtils.today() returns null.
        val from = DateUtils.minusDays(today!!, 7)
        val to = DateUtils.plusDays(today, 7)
        val cloud = cloudRetry {
            api.getMenusBetween("gte.$from", "lte.$to")
        }
        if (cloud != null) {
            mergeMenusRange(cloud, from, to)
            AppLog.i("MenuRepo", "getAllMenus: range $from~$to, cloud=${cloud.size}, total=${SharedStore.menus.size}")
        }
        // sortedBy is stable, so menus on the same date keep their list order.
        return SharedStore.menus.sortedBy { it.date }
    }

    suspend fun forceGetAllMenus(): List<Menu> {
        // 强制拉取 ±7 天范围，精确替换
        val today = DateUtils.today()
        val from = DateUtils.minusDays(today!!, 7)
        val to = DateUtils.plusDays(today, 7)
        val cloud = cloudRetry {
            api.getMenusBetween("gte.$from", "lte.$to")
        }
        if (cloud != null) {
            mergeMenusRange(cloud, from, to)
            AppLog.i("MenuRepo", "forceGetAllMenus: range $from~$to, cloud=${cloud.size}, total=${SharedStore.menus.size}")
        }
        return SharedStore.menus.sortedBy { it.date }
    }

    /** 手动标记同步时间 */
    fun markSynced() {
        SharedStore.saveSyncTime()
    }

    private fun menuToBody(m: Menu): JsonObject = buildJsonObject {
        put("id", JsonPrimitive(m.id))
        put("date", JsonPrimitive(m.date))
        put("meal_type", JsonPrimitive(m.meal_type))
        put("dish_name", JsonPrimitive(m.dish_name))
        put("likes_count", JsonPrimitive(m.likes_count))
        put("dislikes_count", JsonPrimitive(m.dislikes_count))
        put("updated_by_admin_id", JsonPrimitive(m.updated_by_admin_id))
        // Empty image_url or category is left out of the body rather than sent as an empty string.
        if (m.image_url.isNotEmpty()) put("image_url", JsonPrimitive(m.image_url))
        if (m.category.isNotEmpty()) put("category", JsonPrimitive(m.category))
    }

}
