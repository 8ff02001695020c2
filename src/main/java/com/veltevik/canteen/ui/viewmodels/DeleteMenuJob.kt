/*
 * Deletes one menu entry by id, local copy first and the cloud second. It looks the entry up in
 * SharedStore.menus to learn its date, dish and meal, and removes it from the shared store, the
 * per-date store and the view model's _allMenus cache. It then bumps _menuVersion, calls
 * repo.removeMenu, and posts a notification when a dish name is known. Any exception outside the
 * notification step sets the snack to the failure text and is logged.
 */
package com.veltevik.canteen.ui.viewmodels

import com.veltevik.canteen.data.model.CanteenNotification
import com.veltevik.canteen.data.repository.SharedStore
import com.veltevik.canteen.util.AppLog
import java.time.Instant

/** 按 id 删除菜单。 */
internal class DeleteMenuJob(private val vm: MenuVM, private val id: String) {
    suspend fun run() {
        try {
            // 取被删菜单的日期/餐别，用于刷新缓存和发送通知
            val menuToDelete = SharedStore.menus.firstOrNull { it.id == id }
            AppLog.i("MenuVM", "deleteMenu id=$id found=${menuToDelete != null} dish=${menuToDelete?.dish_name}")
            // If the id is not in the store, the currently selected date is used instead.
            val affectedDate = menuToDelete?.date ?: vm._sel.value
            val dishName = menuToDelete?.dish_name ?: ""
            // Any value other than "breakfast", including a missing entry, is labelled as lunch.
            val mealLabel = if (menuToDelete?.meal_type == "breakfast") "早餐" else "午餐"

            // 1. Remove locally first and record the pending delete
            vm.pendingDeleteIds[id] = affectedDate
            SharedStore.menus.removeAll { it.id == id }
            SharedStore.saveMenus()
            if (menuToDelete != null) SharedStore.saveMenuDate(affectedDate, SharedStore.menus.filter { it.date == affectedDate })

            // Sync in-memory _allMenus cache
            val am = vm._allMenus.value.toMutableMap()
            // Every date key is filtered, because the cache may hold the entry under any date.
            am.keys.forEach { key -> am[key] = am[key].orEmpty().filterNot { it.id == id } }
            vm._allMenus.value = am
            vm._menuVersion.value = vm._menuVersion.value + 1
            if (affectedDate == vm._sel.value) {
                vm.showCachedForDate(affectedDate)
            }
            vm._snack.value = "已删除"

            // 2. Cloud delete by id
            AppLog.i("MenuVM", "deleteMenu cloud delete id=$id")
            // If this throws, the local removal above stays in place and the snack is overwritten
            // with the failure text.
            vm.repo.removeMenu(id)

            // 3. Notify
            if (dishName.isNotEmpty()) {
                // The id has the form "n-<epoch millis>-<random 1000..9999>".
                val n = CanteenNotification("n-${System.currentTimeMillis()}-${(1000..9999).random()}", "菜单更新", "已删除${mealLabel}: $dishName", "menu", Instant.now().toString(), UserSession.getCurrentUserId())
                // A failed notification is only logged, so the delete still reports success.
                try { vm.repo.insertNotification(n) } catch (_: Exception) { AppLog.e("MenuVM", "deleteMenu insertNotification failed") }
            }
        } catch (e: Exception) {
            vm._snack.value = "删除失败"
            AppLog.e("MenuVM", "deleteMenu failed", e)
        }
    }
}
