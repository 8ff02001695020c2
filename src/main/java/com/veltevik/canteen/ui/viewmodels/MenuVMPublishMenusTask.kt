/*
 * Publishes several dish names to several dates in one coroutine. A dish counts as a success only
 * if its insert returned true for every date. After the loop it posts one summary notification,
 * refreshes each date and reports the totals through the snack message. Any uncaught exception
 * yields a generic failure message and a log entry.
 */
package com.veltevik.canteen.ui.viewmodels

import com.veltevik.canteen.data.model.CanteenNotification
import com.veltevik.canteen.data.model.Menu
import com.veltevik.canteen.util.AppLog
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.Locale

/**
 * 批量发布多道菜品到所选的多个日期，并发送菜单更新通知
 */
fun MenuVM.publishMenus(names: List<String>, dates: Set<String>, mealType: String, category: String) {
    viewModelScope.launch {
        try {
            // Names are trimmed and blank ones dropped, e.g. ["Rice ", " "] becomes ["Rice"]. An
            // empty result stops before any insert or notification.
            val dishes = names.map { it.trim() }.filter { it.isNotBlank() }
            if (dishes.isEmpty()) {
                _snack.value = "请输入菜品名称"
                return@launch
            }
            val mt = mealType.lowercase(Locale.ROOT)
            var ok = 0; var fail = 0
            dishes.forEach { name ->
                var allInsertsOk = true
                dates.forEach { date ->
                    val menu = Menu(date = date, meal_type = mt, dish_name = name, category = category, updated_by_admin_id = UserSession.getCurrentUserId())
                    if (!repo.insertMenu(menu)) allInsertsOk = false
                }
                // Counts are per dish, not per date: with 2 dishes over 3 dates, one failed insert
                // for the first dish gives ok 1, fail 1. With no dates, every dish counts as ok.
                if (allInsertsOk) ok++ else fail++
            }
            val notification = CanteenNotification(
                id = "n-${System.currentTimeMillis()}-${(1000..9999).random()}",
                title = "菜单批量更新",
                content = "${if (mt == "breakfast") "早餐" else "午餐"}: ${dishes.size}道菜品",
                type = "menu", created_at = Instant.now().toString(),
                sender_admin_id = UserSession.getCurrentUserId()
            )
            try { repo.insertNotification(notification) } catch (_: Exception) {}
            dates.forEach { refreshDate(it) }
            if (dates.contains(_sel.value)) showCachedForDate(_sel.value)
            _snack.value = if (fail == 0) "发布${if (mt == "breakfast") "早餐" else "午餐"}成功！${dishes.size}道菜 × ${dates.size}天，已同步到云端"
            else "部分失败：成功${ok}道，失败${fail}道"
        } catch (e: Exception) {
            _snack.value = "发布失败"
            AppLog.e("MenuVM", "publishMenus failed", e)
        }
    }
}
