/*
 * Publishes one dish to every given date inside viewModelScope, inserting one Menu row per date,
 * then posting a menu notification, refreshing each date and setting a snack message. Any
 * exception outside the notification insert ends with a generic failure message and a log entry.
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
 * 发布一道菜品到所选的多个日期，并发送菜单更新通知
 */
fun MenuVM.publishMenu(dates: Set<String>, mealType: String, name: String, category: String) {
    viewModelScope.launch {
        try {
            val mt = mealType.lowercase(Locale.ROOT)
            var allOk = true
            dates.forEach { date ->
                val menu = Menu(date = date, meal_type = mt, dish_name = name, category = category, updated_by_admin_id = UserSession.getCurrentUserId())
                // Uses non-short-circuit and, so later dates are still inserted after a failure,
                // while allOk stays false once any insert returns false.
                allOk = allOk and repo.insertMenu(menu)
            }
            val notification = CanteenNotification(
                id = "n-${System.currentTimeMillis()}-${(1000..9999).random()}",
                title = "菜单更新",
                content = "${if (mt == "breakfast") "早餐" else "午餐"}: $name",
                type = "menu", created_at = Instant.now().toString(),
                sender_admin_id = UserSession.getCurrentUserId()
            )
            // A failed notification insert is swallowed and never changes the snack message.
            try { repo.insertNotification(notification) } catch (_: Exception) {}
            dates.forEach { refreshDate(it) }
            _snack.value = if (allOk) "发布${if(mt=="breakfast")"早餐" else "午餐"}成功！已同步到云端 · ${dates.size}天"
            else "云端同步异常: ${repo.lastInsertError.take(100)}"
        } catch (e: Exception) {
            _snack.value = "发布失败"
            AppLog.e("MenuVM", "publishMenu failed", e)
        }
    }
}
