/*
 * Robolectric tests of behaviour outside a single tab: system notifications, the once-a-day reload
 * on resume, a rejected update package, holiday lookup with its file cache, and an offline start
 * from cached JSON. Each test seeds the stub backend, launches MainActivity through the harness,
 * and checks system notifications, preferences or files. Files live under the external files dir,
 * or filesDir when that is null.
 */
package com.veltevik.canteen

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import com.veltevik.canteen.data.remote.SupabaseProvider
import com.veltevik.canteen.data.repository.HolidayRepo
import com.veltevik.canteen.data.repository.SharedStore
import com.veltevik.canteen.util.DateUtils
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Notifications, the daily check, app update, holidays, offline start. */
class BackgroundTest : AppHarness() {
    private val today = DateUtils.today()

    /**
     * Recreates the activity before acting. The single() calls then fail if the recreated instance
     * posts a duplicate system notification for one backend notice.
     */
    @Test fun eachEmittedNotificationBecomesOneSystemNotification() {
        stub.insert("menus", row("id" to "m-1", "date" to today, "meal_type" to "breakfast", "dish_name" to "豆浆油条"))
        stub.insert("dynamics", row("id" to "d-1", "text_content" to "元旦放假安排", "created_at" to "2026-12-01T08:00"))
        savedLogin("a-1", "管理甲", "13900000009", "admin")
        val scenario = launch()
        waitText("元旦放假安排")
        scenario.recreate()
        waitText("元旦放假安排")
        settle()
        // A delete of the post, made as an admin on the news tab.
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        val nm = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitFor("system notification") { nm.allNotifications.isNotEmpty() }
        settle()
        val post = nm.allNotifications.single()
        assertEquals("有新动态", post.extras.getString("android.title"))
        assertEquals("元旦放假安排", post.extras.getCharSequence("android.text").toString())
        compose.onNodeWithText("食谱").performClick()
        waitText("豆浆油条")
        settle()
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        waitFor("second system notification") { nm.allNotifications.size > 1 }
        settle()
        // Subtracting the first notification isolates the new one, and single() requires exactly
        // one to have been added.
        val n = nm.allNotifications.minus(post).single()
        assertEquals("菜单已更新", n.extras.getString("android.title"))
        assertEquals("已删除早餐: 豆浆油条", n.extras.getCharSequence("android.text").toString())
    }

    /**
     * Checks that last_check_date is set to today after a launch. Moving it to a past date and
     * resuming reloads posts. A second resume on the same day does not.
     */
    @Test fun firstResumeOfTheDayReloadsPostsWhenTheCloudHasNews() {
        savedLogin("u-1", "王五", "13900000001")
        stub.insert("dynamics", row("id" to "d-1", "text_content" to "旧动态", "created_at" to "2026-12-01T08:00"))
        val scenario = launch()
        waitText("旧动态")
        settle()
        val prefs = ctx.getSharedPreferences("canteen_sync", Context.MODE_PRIVATE)
        assertEquals(today, prefs.getString("last_check_date", ""))
        // the next day: a post and its notification arrived meanwhile
        prefs.edit().putString("last_check_date", "2000-01-01").commit()
        stub.insert("dynamics", row("id" to "d-2", "text_content" to "新鲜动态", "created_at" to "2026-12-16T08:00"))
        stub.insert("notifications", row("id" to "n-1", "title" to "有新动态", "content" to "新鲜动态", "type" to "dynamic",
            "created_at" to Instant.now().toString()))
        // Going to CREATED and back to RESUMED runs the activity's resume path without restarting
        // it.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitText("新鲜动态")
        // once a day: a later resume the same day does not reload
        stub.insert("dynamics", row("id" to "d-3", "text_content" to "更晚动态", "created_at" to "2026-12-17T08:00"))
        stub.insert("notifications", row("id" to "n-2", "title" to "有新动态", "content" to "更晚动态", "type" to "dynamic",
            "created_at" to Instant.now().toString()))
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        settle()
        // The same-day resume leaves the later post off the screen.
        assertTrue(visibleTexts().none { it == "更晚动态" })
    }

    @Test fun updatePackageThatIsNotThisAppIsDiscarded() {
        // The uploaded package is 2048 bytes that all equal 7, offered as version code 2.
        val url = runBlocking { SupabaseProvider.uploadFile("releases", "canteen-2.apk", ByteArray(2048) { 7 }, "application/vnd.android.package-archive")!! }
        stub.insert("app_version", row("id" to 1, "version_name" to "2.0", "version_code" to 2, "apk_url" to url))
        savedLogin("u-1", "王五", "13900000001")
        launch()
        waitText("食谱")
        val apk = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "apk/update.apk")
        // The apk folder exists but the file does not, so the download was made and then removed.
        waitFor("download checked") { apk.parentFile!!.exists() && !apk.exists() }
        settle()
        // No saved package path and no update prompt.
        assertNull(ctx.getSharedPreferences("canteen_update", Context.MODE_PRIVATE).getString("apk_path", null))
        assertTrue(visibleTexts().none { it == "发现新版本" })
        // the installer would be handed the package through the app's FileProvider
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        assertEquals("com.veltevik.canteen.fileprovider", uri.authority)
    }

    /**
     * prefetch is followed by fixed workday and non-workday answers for four dates. A cache file
     * written afterwards is read by a new repository, and its entry replaces the earlier answer
     * for that date.
     */
    @Test fun holidaysFallBackToBuiltInDataAndAreCachedInAFile() {
        val repo = HolidayRepo()
        runBlocking { repo.prefetch() }
        assertFalse(repo.isWorkday("2026-10-01"))
        assertTrue(repo.isWorkday("2026-10-10"))
        assertFalse(repo.isWorkday("2026-12-19"))
        assertTrue(repo.isWorkday("2026-12-18"))
        val cache = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "holiday_cache.json")
        cache.writeText("""{"2026-12-18": false}""")
        assertFalse(HolidayRepo().isWorkday("2026-12-18"))
    }

    @Test fun withTheBackendDownTheAppStartsFromItsCacheAndSaysItIsOffline() {
        stub.insert("menus", row("id" to "m-1", "date" to today, "meal_type" to "lunch", "dish_name" to "红烧肉"))
        stub.insert("dynamics", row("id" to "d-1", "text_content" to "缓存动态", "created_at" to "2026-12-01T08:00"))
        savedLogin("a-1", "管理甲", "13900000009", "admin")
        launch()
        waitText("缓存动态")
        compose.onNodeWithText("食谱").performClick()
        waitText("红烧肉")
        settle()
        // Closing explicitly lets the last writes land, so the menu cache file can be read next.
        closeApp()
        assertTrue(File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "canteen_menus.json").readText().contains("红烧肉"))
        // After the stub stops, testConnection lets the app learn it is offline before the next
        // launch.
        Backend.down()
        runBlocking { SupabaseProvider.testConnection() }
        launch()
        waitText("缓存动态")
        compose.onNodeWithText("食谱").performClick()
        waitText("红烧肉")
        compose.onNodeWithText("管理").performClick()
        // The admin title gains an offline suffix.
        waitText("管理后台(离线)")
        assertTrue(SharedStore.dynamics.any { it.id == "d-1" })
    }
}
