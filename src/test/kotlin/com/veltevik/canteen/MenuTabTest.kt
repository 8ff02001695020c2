/*
 * Robolectric tests of the 食谱 tab on a 400×900 dp screen: date paging, likes, takeout booking and
 * admin deletion, each checked against rows in the stub backend. openMenuTab saves a login for u-1
 * with the given role, launches, switches to the tab and settles. All menu rows built here use the
 * category 热菜.
 */
package com.veltevik.canteen

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.veltevik.canteen.util.DateUtils
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The menu tab against menus published in the stand-in, on a phone-sized screen. */
@Config(qualifiers = "w400dp-h900dp")
class MenuTabTest : AppHarness() {
    private val today = DateUtils.today()
    private val tomorrow = DateUtils.plusDays(today, 1)

    private fun menu(id: String, date: String, meal: String, dish: String) =
        row("id" to id, "date" to date, "meal_type" to meal, "dish_name" to dish, "category" to "热菜")

    private fun openMenuTab(role: String = "employee") {
        savedLogin("u-1", "王五", "13900000001", role)
        launch()
        waitText("食谱")
        compose.onNodeWithText("食谱").performClick()
        settle()
    }

    private fun field(row: kotlinx.serialization.json.JsonObject, k: String) = row[k]!!.jsonPrimitive.content

    /**
     * Today and tomorrow have dishes, and two days ahead has none. The empty label there depends
     * on whether that day is a weekend.
     */
    @Test fun browsesMenusByDateAndBackToToday() {
        stub.insert("menus", menu("m-1", today, "breakfast", "豆浆油条"), menu("m-2", today, "lunch", "红烧肉"),
            menu("m-3", tomorrow, "lunch", "宫保鸡丁"))
        openMenuTab()
        waitText("豆浆油条")
        assertTrue(visibleTexts().containsAll(listOf("早餐", "午餐", "红烧肉", DateUtils.toWeekday(today))))
        compose.onNodeWithContentDescription("后一天").performClick()
        waitText("宫保鸡丁")
        waitText(DateUtils.toWeekday(tomorrow))
        compose.onNodeWithContentDescription("后一天").performClick()
        val later = DateUtils.plusDays(today, 2)
        waitText(if (DateUtils.isWeekend(later)) "休息日" else "暂无菜谱")
        compose.onNodeWithText("回到今天").performClick()
        waitText("豆浆油条")
    }

    /**
     * Switching from like to dislike must leave exactly one interaction row for u-1, of type
     * dislike. The counts then show 0 and 1.
     */
    @Test fun likeThenDislikeKeepsOneInteractionAndCounts() {
        stub.insert("menus", menu("m-1", today, "breakfast", "豆浆油条"))
        openMenuTab()
        waitText("豆浆油条")
        compose.onAllNodesWithContentDescription("赞")[0].performClick()
        waitDesc("已赞")
        waitFor { stub.rows("user_interactions").any { field(it, "dish_id") == "m-1" && field(it, "interaction_type") == "like" } }
        compose.onAllNodesWithContentDescription("踩")[0].performClick()
        waitDesc("已踩")
        waitFor { stub.rows("user_interactions").map { field(it, "interaction_type") } == listOf("dislike") }
        assertEquals("u-1", field(stub.rows("user_interactions").single(), "user_id"))
        // The counts settle at 0 likes and 1 dislike.
        waitFor { visibleTexts().containsAll(listOf("0", "1")) }
    }

    /**
     * Today's screen shows the booking cut-off notice and a takeout entry for tomorrow. Booking
     * happens on tomorrow's page.
     */
    @Test fun booksTakeoutWithRemarkAndCancelsIt() {
        stub.insert("menus", menu("m-3", tomorrow, "lunch", "宫保鸡丁"))
        openMenuTab()
        waitText("超出时间不可预约外带")
        waitText("${DateUtils.toShortWeekday(tomorrow)} 外带")
        compose.onNodeWithContentDescription("后一天").performClick()
        waitText("一键全套外带（午餐）")
        compose.onNodeWithText("备注（选填）").performTextReplacement("少辣")
        compose.onNodeWithText("一键全套外带（午餐）").performClick()
        waitText("撤销外带")
        waitText("外带 1 人")
        val order = stub.rows("takeout_orders").single()
        // The stored order carries tomorrow's date, the user and the remark typed before booking.
        assertEquals(listOf(tomorrow, "u-1", "少辣"), listOf(field(order, "date"), field(order, "user_id"), field(order, "remark")))
        compose.onNodeWithText("撤销外带").performClick()
        waitText("一键全套外带（午餐）")
        // Cancelling deletes the order row rather than flagging it.
        assertTrue(stub.rows("takeout_orders").isEmpty())
    }

    /**
     * The first delete reaches the backend and emits a notice naming meal and dish.
     */
    @Test fun adminDeletesADishAndNotifies() {
        stub.insert("menus", menu("m-1", today, "breakfast", "豆浆油条"), menu("m-2", today, "lunch", "红烧肉"))
        openMenuTab(role = "admin")
        waitText("豆浆油条")
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        waitGone("豆浆油条")
        waitFor { stub.rows("menus").map { field(it, "id") } == listOf("m-2") }
        waitFor { stub.rows("notifications").any { field(it, "content") == "已删除早餐: 豆浆油条" } }
        // a delete the cloud has not taken yet stays hidden when another date is refreshed first
        Backend.down()
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        waitGone("红烧肉")
        // The restarted backend gets m-2 again along with a dish for tomorrow.
        stub.insert("menus", menu("m-2", today, "lunch", "红烧肉"), menu("m-3", tomorrow, "lunch", "宫保鸡丁"))
        compose.onNodeWithContentDescription("后一天").performClick()
        waitText("宫保鸡丁")
        compose.onNodeWithText("回到今天").performClick()
        settle()
        // After visiting tomorrow and returning, m-2 must still be hidden even though the backend
        // has it.
        assertTrue(compose.onAllNodesWithText("红烧肉", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
