/*
 * Calls the repository, the login session, the Excel reader, the zoom helper and the article
 * fetcher directly, without launching any screen. Each test seeds the stub tables with insert,
 * calls the code under test, then reads the stub rows or SharedStore to see what was written.
 * users() keys the allowed_users rows by id so a test can look up one row after a call. A write
 * that lands later, such as binding a device id, is awaited with waitFor rather than asserted at
 * once.
 */
package com.veltevik.canteen

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import com.veltevik.canteen.data.model.CanteenNotification
import com.veltevik.canteen.data.model.Menu
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.remote.SupabaseProvider
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.data.repository.SharedStore
import com.veltevik.canteen.ui.components.applyZoom
import com.veltevik.canteen.ui.viewmodels.ReadExcelRows
import com.veltevik.canteen.ui.viewmodels.UserSession
import com.veltevik.canteen.ui.viewmodels.UserSession.LoginResult
import com.veltevik.canteen.util.WechatArticle
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import android.net.Uri
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules the screens rest on, through the repository, the session and the helpers, against the stand-in. */
class RulesTest : AppHarness() {
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own repo, and
     * lastInsertError starts fresh.
     */
    private val repo = MenuRepo()
    /**
     * A row without an id throws here through !!. Two rows with the same id keep only the last, so
     * size counts distinct ids.
     */
    private fun users() = stub.rows("allowed_users").associate { it["id"]!!.jsonPrimitive.content to it }

    @Test fun loginRefusesANameBoundToAnotherPhoneAndBindsAnAdminsFirstDevice() {
        val cloud = listOf(User("u-1", "王五", "13900000001"), User("a-1", "管理甲", "13900000009", "admin"))
        // The admin row starts with an empty device_id so that the admin's first login is the one
        // that binds a device.
        stub.insert("allowed_users", row("id" to "a-1", "name" to "管理甲", "phone" to "13900000009", "role" to "admin", "device_id" to ""))
        // 王五 is in the passed list with 13900000001, so a different phone is refused as NAME_TAKEN
        // rather than being offered registration.
        assertEquals(LoginResult.NAME_TAKEN, UserSession.login("王五", "13700000000", cloud, true))
        assertEquals(LoginResult.NEED_REGISTER, UserSession.login("新人", "13700000000", cloud, true))
        // the super admin's name alone opens no session: another phone is checked like anyone's
        assertEquals(LoginResult.NEED_REGISTER, UserSession.login("rootadmin", "13700000000", cloud, true))
        // None of the three refused logins may leave a session open.
        assertFalse(UserSession.isLoggedIn())
        // The super admin gets in with its own phone even with no cloud list and the last flag
        // false.
        assertEquals(LoginResult.SUCCESS, UserSession.login("rootadmin", "13800000000", null, false))
        assertEquals(LoginResult.SUCCESS, UserSession.login("管理甲", "13900000009", cloud, true))
        // The binding reaches the stub after login returns, so the test polls the stored row until
        // device_id is non-empty.
        waitFor("device bound") { users()["a-1"]!!["device_id"]!!.jsonPrimitive.content.isNotEmpty() }
    }

    @Test fun addingAUserGuardsPhonesAndFillsAPreRegisteredName() = runBlocking {
        stub.insert("allowed_users", row("id" to "u-1", "name" to "王五", "phone" to "13900000001", "role" to "employee"),
            row("id" to "u-2", "name" to "孙八", "phone" to "", "role" to "employee"))
        // A non-null string is a refusal, and it names the user who already holds the phone.
        assertEquals("该电话号码已被「王五」绑定", repo.addAllowedUser(User("u-9", "赵六", "13900000001")))
        // Null means accepted. 孙八 already exists with an empty phone, so the phone is filled into
        // u-2 instead of adding u-9, as the next two asserts check.
        assertNull(repo.addAllowedUser(User("u-9", "孙八", "13900000002")))
        assertEquals(2, users().size)
        assertEquals("13900000002", users()["u-2"]!!["phone"]!!.jsonPrimitive.content)
    }

    @Test fun cleanupDropsDuplicatesAndStaleNamesButNeverSuperAdmins() = runBlocking {
        stub.insert("allowed_users", row("id" to "u-1", "name" to "王五", "phone" to "1"), row("id" to "u-1b", "name" to "王五", "phone" to "2"),
            row("id" to "u-3", "name" to "离职者", "phone" to "3"), row("id" to "s-1", "name" to "rootadmin", "phone" to "4"))
        // The set holds the names to keep. The 2 removed rows are u-1b, a second 王五, and u-3, a
        // name not in the set; rootadmin stays though it is not listed.
        assertEquals(2, repo.cleanupCloudUsers(setOf("王五")))
        // Of the duplicate names, the first stored row, u-1, is the one kept.
        assertEquals(setOf("u-1", "s-1"), users().keys)
        SharedStore.users.add(User("s-1", "rootadmin", "4", "admin"))
        // With s-1 also in the shared local user list as an admin, removing it must still return
        // false.
        assertFalse(repo.removeAllowedUser("s-1"))
    }

    @Test fun aMenuTheCloudRejectsIsKeptLocallyWithTheError() = runBlocking {
        stub.insert("menus", row("id" to "m-1", "date" to "2026-12-18", "meal_type" to "lunch", "dish_name" to "红烧肉"))
        // The stub already holds id m-1 and answers 409. The call returns false yet keeps the menu
        // in SharedStore.menus, and lastInsertError carries the status.
        assertFalse(repo.insertMenu(Menu(id = "m-1", date = "2026-12-18", meal_type = "lunch", dish_name = "红烧肉")))
        assertTrue(repo.lastInsertError.startsWith("HTTP 409"))
        assertTrue(SharedStore.menus.any { it.id == "m-1" })
        // A menu with the same date and meal but no given id is accepted, so the conflict came
        // from the id, not from date and meal.
        assertTrue(repo.insertMenu(Menu(date = "2026-12-18", meal_type = "lunch", dish_name = "鱼香肉丝")))
        assertEquals(2, stub.rows("menus").size)
    }

    @Test fun onlyNewNotificationsOfTheLastDayCountAndPickedUpOrdersAreNotWaiting() = runBlocking {
        val now = Instant.now()
        stub.insert("notifications", row("id" to "n-1", "type" to "menu", "created_at" to now.toString()),
            row("id" to "n-2", "type" to "dynamic", "created_at" to now.minusSeconds(90_000).toString()))
        assertEquals(listOf("n-1"), repo.fetchNewNotifications().map { it.id })
        // A second fetch returns nothing because n-1 was already returned once.
        assertTrue(repo.fetchNewNotifications().isEmpty())
        SharedStore.notifs.clear()
        repo.insertNotification(CanteenNotification(title = "t", type = "menu", created_at = now.toString()))
        // Two seeded rows plus the one inserted through the repository.
        assertEquals(3, stub.rows("notifications").size)
        stub.insert("takeout_orders", row("id" to "t-1", "user_id" to "u-1", "date" to "2026-12-18", "picked_up" to false),
            row("id" to "t-2", "user_id" to "u-2", "date" to "2026-12-18", "picked_up" to true),
            row("id" to "t-3", "user_id" to "u-3", "date" to "2026-12-19", "picked_up" to false))
        // Only t-1 counts: t-2 is already picked up and t-3 is for another date.
        assertEquals(1, repo.takeoutCount("2026-12-18"))
    }

    @Test fun excelRowsInheritMergedLabelsAndSkipNotesAndOtherMeals() {
        val book = XSSFWorkbook()
        val sheet = book.createSheet()
        // Writes the given strings into one sheet row, starting at column 0.
        fun line(r: Int, vararg cells: String) = sheet.createRow(r).apply { cells.forEachIndexed { i, c -> createCell(i).setCellValue(c) } }
        line(0, "周菜单")
        // Two date spellings, with dots and with dashes, must both come out as 2026-12-2x.
        line(1, "", "", "2026.12.21", "2026-12-22")
        line(2, "午餐", "热菜", "红烧肉", "宫保鸡丁")
        // A blank meal and category cell inherit 午餐 and 热菜 from the row above, and the empty cell
        // in column 3 yields no dish.
        line(3, "", "", "青菜", "")
        // Neither this 汤 row's noted cell nor 番茄汤 appears in the expected rows.
        line(4, "", "汤", "紫菜汤：免费", "番茄汤")
        // The 晚餐 row yields no rows in the expected output.
        line(5, "晚餐", "热菜", "炒饭", "炒面")
        val doc = Uri.parse("content://com.example.files/rules.xlsx")
        // Robolectric's shadow content resolver serves the workbook bytes under the URI, so
        // ReadExcelRows opens it as it would a picked document.
        shadowOf(ctx.contentResolver).registerInputStream(doc, ByteArrayInputStream(ByteArrayOutputStream().also { book.write(it) }.toByteArray()))
        val rows = ReadExcelRows(ctx, doc).run().map { listOf(it.date, it.meal, it.cat, it.dish) }
        assertEquals(listOf(
            listOf("2026-12-21", "lunch", "热菜", "红烧肉"), listOf("2026-12-22", "lunch", "热菜", "宫保鸡丁"),
            listOf("2026-12-21", "lunch", "热菜", "青菜")), rows)
    }

    @Test fun zoomIsClampedAndPannedWithinTheImage() {
        val scale = mutableFloatStateOf(1f)
        val offset = mutableStateOf(Offset.Zero)
        val logged = mutableFloatStateOf(1f)
        val zoomed = mutableListOf<Boolean>()
        // Arguments in order: a maximum scale of 8, a callback that records each reported zoom
        // state, a 1080 by 1920 container and a 1000 by 1000 image.
        fun zoom(s: Float, o: Offset) = applyZoom(8f, { zoomed += it }, scale, offset, mutableStateOf(IntSize(1080, 1920)),
            mutableStateOf(Size(1000f, 1000f)), logged, s, o)
        zoom(2.5f, Offset(5000f, -5000f))
        assertEquals(2.5f, scale.floatValue)
        // These values agree with the image fitted to 1080 by 1080 and scaled 2.5 times to 2700:
        // (2700-1080)/2 = 810 and (2700-1920)/2 = 390, so the pan of 5000 is cut to the image
        // edges.
        assertEquals(Offset(810f, -390f), offset.value)
        // A NaN scale leaves the scale unchanged.
        zoom(Float.NaN, Offset.Zero)
        assertEquals(2.5f, scale.floatValue)
        zoom(20f, Offset.Zero)
        assertEquals(8f, scale.floatValue)
        // 0.5 is raised to 1, and at 1 the offset returns to zero whatever pan was asked.
        zoom(0.5f, Offset(100f, 100f))
        assertEquals(1f, scale.floatValue)
        assertEquals(Offset.Zero, offset.value)
        // The callback fired only on crossing 1: true when leaving it and false on returning.
        // Nothing was reported for 2.5 to 8 or for the NaN call.
        assertEquals(listOf(true, false), zoomed)
    }

    @Test fun articleTitleFallsBackToThePageTitleAndAMissingPageGivesNothing() = runBlocking {
        // Uploads the page to the stub's storage; the returned public URL is what fetch then
        // reads.
        val page = SupabaseProvider.uploadFile("pages", "a.html", "<html><title>食堂 &amp; 你</title></html>".toByteArray(), "text/html")!!
        val info = WechatArticle.fetch(page)!!
        // With no article title to read, the HTML title is used and &amp; is decoded.
        assertEquals("食堂 & 你", info.title)
        assertEquals("", info.cover)
        // The stub answers 404 for an object never uploaded, and fetch gives null instead of an
        // empty result.
        assertNull(WechatArticle.fetch(page.replace("a.html", "missing.html")))
    }
}
