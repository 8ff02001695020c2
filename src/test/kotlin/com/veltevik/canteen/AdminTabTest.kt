/*
 * Robolectric UI tests that log in as an admin, open the 管理 tab and exercise publishing, Excel
 * import, takeout pickup, user management and phone changes. Each effect is checked in the stub
 * backend's tables, the latest toast or the screen text. openAdmin saves a login, launches and
 * waits for the admin screen to settle. click scrolls to a text and fires its semantics click, and
 * a failure is rethrown with the texts on screen. Waiting goes through the harness, which keeps
 * the main looper running between checks.
 */
package com.veltevik.canteen

import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.veltevik.canteen.data.repository.SharedStore
import com.veltevik.canteen.util.DateUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The admin tab, run as an admin against the stand-in. */
class AdminTabTest : AppHarness() {
    /**
     * Computed once per test instance; every date assertion below compares against these two
     * strings.
     */
    private val today = DateUtils.today()
    private val tomorrow = DateUtils.plusDays(today, 1)

    /**
     * The !! makes a missing column fail the test with a NullPointerException rather than compare
     * against null.
     */
    private fun field(r: JsonObject, k: String) = r[k]!!.jsonPrimitive.content

    private fun openAdmin(name: String = "rootadmin", id: String = "super-001"): ActivityScenario<MainActivity> {
        // The default id super-001 is only saved on the device and never inserted into
        // allowed_users. Any other id gets a cloud row as well.
        savedLogin(id, name, "13800000000", role = "admin", inCloud = id != "super-001")
        val s = launch()
        waitText("管理")
        compose.onNodeWithText("管理").performClick()
        waitText("管理后台")
        // settle returns only after three quiet rounds with no new backend requests, so the
        // startup loads cannot race the test's own actions.
        settle()
        return s
    }

    // a semantics click: a snackbar over the button does not swallow it
    private fun click(text: String) = try { compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick) } catch (e: AssertionError) {
        throw AssertionError("clicking $text; screen: ${visibleTexts()}", e)
    }

    /**
     * Two rejected publishes come first. With no name and no days, the toast asks for both. With
     * names and days but no category, it asks for a category.
     */
    @Test fun publishesSeveralDishesForChosenDatesWithCategoryAfterEmptyFieldMessages() {
        openAdmin()
        // The button label carries the number of chosen days, which is 0 here and 2 after both
        // chips are tapped.
        click("立即发布早餐（0天）")
        assertEquals("请填菜名并至少选一天", ShadowToast.getTextOfLatestToast())
        // Two newline-separated names give two dishes. Two dishes on two days make the four menu
        // rows awaited below.
        compose.onNodeWithText("菜名").performScrollTo().performTextReplacement("清炒油麦菜\n番茄炒蛋\n")
        click("午餐")
        // the date chips scroll sideways: bring their card's button into view, then tap them
        compose.onNodeWithText("立即发布午餐（0天）").performScrollTo()
        compose.onNodeWithText("今天").performClick()
        // The tomorrow chip is labelled with the short weekday minus its 周 prefix.
        compose.onNodeWithText(DateUtils.toShortWeekday(tomorrow).substringAfter("周")).performClick()
        click("立即发布午餐（2天）")
        assertEquals("请选择或添加类别", ShadowToast.getTextOfLatestToast())
        // A new category, chosen at once
        compose.onNodeWithContentDescription("搜索/添加类别").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("新类别").performTextReplacement("面食")
        // the add button beside the field shows only an icon
        compose.onAllNodes(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true))[0].performClick()
        waitText("面食")
        // The new category must reach the shared store, not only the screen.
        assertTrue("面食" in SharedStore.categories)
        click("立即发布午餐（2天）")
        waitFor("4 menus") { stub.rows("menus").size == 4 }
        val rows = stub.rows("menus")
        assertEquals(setOf("清炒油麦菜", "番茄炒蛋"), rows.map { field(it, "dish_name") }.toSet())
        assertEquals(setOf(today, tomorrow), rows.map { field(it, "date") }.toSet())
        assertTrue(rows.all { field(it, "meal_type") == "lunch" && field(it, "category") == "面食" })
        // The notice text carries the meal name and the dish count, 2.
        waitFor("notice") { stub.rows("notifications").any { field(it, "content") == "午餐: 2道菜品" } }
    }

    /**
     * The header row holds meal, stall and one date per column, written with slashes. Each
     * following row gives one dish per date.
     */
    @Test fun importsAWeeklyExcelMenu() {
        val book = XSSFWorkbook()
        val sheet = book.createSheet()
        fun line(r: Int, vararg cells: String) = sheet.createRow(r).apply { cells.forEachIndexed { i, c -> createCell(i).setCellValue(c) } }
        line(0, "餐别", "档口", today.replace('-', '/'), tomorrow.replace('-', '/'))
        line(1, "早餐", "主食", "包子", "馒头")
        line(2, "午餐", "热菜", "红烧肉", "鱼香肉丝")
        // A one-cell note row must produce no menu, since exactly four rows are expected.
        line(3, "备注：以实际供应为准")
        val bytes = ByteArrayOutputStream().also { book.write(it) }.toByteArray()
        val doc = Uri.parse("content://com.example.files/menu.xlsx")
        // The shadow resolver hands the workbook bytes to whatever opens this content URI.
        shadowOf(ctx.contentResolver).registerInputStream(doc, ByteArrayInputStream(bytes))
        // An older lunch for today. The final set of exactly four rows shows the import removed
        // it.
        stub.insert("menus", row("id" to "old", "date" to today, "meal_type" to "lunch", "dish_name" to "旧菜"))
        val scenario = openAdmin()
        click("导入 Excel 菜谱")
        // Answers the document picker that the import button started.
        pickerReturns(scenario, doc)
        // POI's first load under Robolectric's instrumentation is slow
        waitFor("4 menus", timeout = 120_000) { stub.rows("menus").size == 4 }
        val got = stub.rows("menus").map { Triple(field(it, "date"), field(it, "meal_type"), field(it, "dish_name")) }.toSet()
        assertEquals(setOf(Triple(today, "breakfast", "包子"), Triple(tomorrow, "breakfast", "馒头"),
            Triple(today, "lunch", "红烧肉"), Triple(tomorrow, "lunch", "鱼香肉丝")), got)
        // The notice counts 2 days and 4 dishes.
        waitFor("notice") { stub.rows("notifications").any { field(it, "content") == "Excel导入: 2天共4道菜品" } }
        waitText("导入 Excel 菜谱")
    }

    /**
     * One unpicked order for tomorrow, carrying a remark, is shown under tomorrow's heading with a
     * count of 1.
     */
    @Test fun takeoutSummaryAndPickedUpToggle() {
        stub.insert("menus", row("id" to "m-3", "date" to tomorrow, "meal_type" to "lunch", "dish_name" to "宫保鸡丁"))
        stub.insert("allowed_users", row("id" to "u-1", "name" to "王五", "phone" to "13900000001", "role" to "employee"),
            row("id" to "u-2", "name" to "孙八", "phone" to "13900000002", "role" to "employee"))
        stub.insert("takeout_orders", row("id" to "t-1", "user_id" to "u-1", "date" to tomorrow, "created_at" to "2026-01-01T01:00:00Z",
            "picked_up" to false, "remark" to "少辣"))
        openAdmin()
        waitText("${DateUtils.toShortWeekday(tomorrow)} 外带待取")
        waitText("1 份")
        compose.onNodeWithText("备注：少辣").performScrollTo()
        // The toggle's content description flips between 未取餐 and 已取餐. Each tap writes picked_up to
        // the backend.
        compose.onNodeWithContentDescription("未取餐").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("picked up") { stub.rows("takeout_orders").single()["picked_up"]!!.jsonPrimitive.content == "true" }
        waitDesc("已取餐")
        // Picked-up orders drop out of the count.
        waitText("0 份")
        compose.onNodeWithContentDescription("已取餐").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("not picked up") { stub.rows("takeout_orders").single()["picked_up"]!!.jsonPrimitive.content == "false" }
    }

    /**
     * Seeds a duplicate 王五 with no phone and a second admin bound to a device. The test then
     * checks cleanup, adding an admin, device reset, demotion, deletion and a manual sync.
     */
    @Test fun superAdminManagesUsers() {
        stub.insert("allowed_users", row("id" to "u-1", "name" to "王五", "phone" to "13900000001", "role" to "employee"),
            row("id" to "u-1b", "name" to "王五", "phone" to "", "role" to "employee"),
            row("id" to "a-2", "name" to "管理乙", "phone" to "13900000003", "role" to "admin", "device_id" to "old-phone"))
        openAdmin()
        // cleanup on entry: the second 王五 is a duplicate
        waitFor("duplicate removed") { stub.rows("allowed_users").none { field(it, "id") == "u-1b" } }
        settle()
        click("+ 新增用户")
        waitText("增加管理员")
        compose.onNodeWithText("姓名").performTextReplacement("周十")
        compose.onNodeWithText("添加").performClick()
        waitFor("admin added") { stub.rows("allowed_users").any { field(it, "name") == "周十" && field(it, "role") == "admin" } }
        // the dialog closes after the list has reloaded (its typed name would match "周十" before)
        waitGone("增加管理员")
        waitText("周十")
        // Takes the first reset button; the wait checks that a-2's device_id became empty.
        compose.onAllNodesWithContentDescription("重置设备")[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("binding reset") { stub.rows("allowed_users").single { field(it, "id") == "a-2" }["device_id"]!!.jsonPrimitive.content == "" }
        compose.onAllNodesWithContentDescription("降级")[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("demoted") { stub.rows("allowed_users").none { field(it, "role") == "admin" && field(it, "name") == "管理乙" } }
        // Captured before the delete so the check after it can tell which row went.
        val wang = stub.rows("allowed_users").single { field(it, "name") == "王五" }
        val before = stub.rows("allowed_users").size
        compose.onAllNodesWithContentDescription("删除")[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("deleted") { stub.rows("allowed_users").size == before - 1 }
        assertTrue(stub.rows("allowed_users").none { it == wang })
        settle() // the super admin's cleanup after a delete runs on
        // A row written straight into the backend appears only after 实时同步 pulls it.
        stub.insert("allowed_users", row("id" to "u-9", "name" to "吴十一", "phone" to "13900000011", "role" to "employee"))
        click("实时同步")
        waitText("吴十一")
    }

    @Test fun adminChangesOwnPhone() {
        // The id a-1 is not super-001, so this admin also has a cloud row whose phone can be
        // updated.
        openAdmin(name = "管理甲", id = "a-1")
        click("修改电话号码")
        // Spaces are typed in. Both the backend row and UserSession must hold the digits only.
        compose.onNodeWithText("新电话号码").performTextReplacement("139 1111 2222")
        click("保存")
        waitFor("phone stored") { field(stub.rows("allowed_users").single { field(it, "id") == "a-1" }, "phone") == "13911112222" }
        assertEquals("13911112222", com.veltevik.canteen.ui.viewmodels.UserSession.savedPhone())
        // with the backend gone the change is reported as failed, not as done
        Backend.down()
        click("修改电话号码")
        compose.onNodeWithText("新电话号码").performTextReplacement("13933334444")
        click("保存")
        waitText("电话号码更新失败")
    }
}
