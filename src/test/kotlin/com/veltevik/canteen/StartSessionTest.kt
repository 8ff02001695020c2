/*
 * Launches the app through the harness and drives the login screen by its field and button texts.
 * Each test checks what the screen shows, and what UserSession, the stub rows or the saved
 * preferences hold afterwards. Each test first seeds the stub or saved credentials, then launches,
 * then waits for a text before acting, since the cloud status and each screen appear only after
 * loading. Backend.down() makes the cloud unreachable, covering the offline status and the failed
 * write.
 */
package com.veltevik.canteen

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.veltevik.canteen.ui.viewmodels.UserSession
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Start, log in, register, session re-check, log out. */
class StartSessionTest : AppHarness() {

    /**
     * The fields are found by their label texts and their contents replaced, so repeated calls in
     * one test never append to earlier input.
     */
    private fun typeLogin(name: String, phone: String) {
        compose.onNodeWithText("姓名").performTextReplacement(name)
        compose.onNodeWithText("电话号码").performTextReplacement(phone)
        compose.onNodeWithText("登录 / 注册").performClick()
    }

    @Test fun newDeviceShowsLoginScreenWithCloudStatus() {
        stub.insert("allowed_users", row("id" to "u-1", "name" to "王五", "phone" to "13900000001", "role" to "employee"))
        launch()
        // The online status shows only once the stub has answered, so the check of the form's
        // texts waits for it.
        waitText("云端在线")
        assertTrue(visibleTexts().containsAll(listOf("职工食堂", "姓名", "电话号码", "登录 / 注册")))
    }

    @Test fun savedCredentialsLogInSilently() {
        savedLogin("u-1", "王五", "13900000001")
        launch()
        // With saved credentials the app goes straight to the recipe screen without showing the
        // login form.
        waitText("食谱")
        compose.onNodeWithText("动态").assertIsDisplayed()
        assertEquals("u-1", UserSession.getCurrentUserId())
    }

    @Test fun loginSucceedsAndEveryRefusalShowsItsMessage() {
        stub.insert("allowed_users",
            row("id" to "u-1", "name" to "王五", "phone" to "13900000001", "role" to "employee"),
            row("id" to "a-1", "name" to "管理甲", "phone" to "13900000009", "role" to "admin", "device_id" to "another-phone"))
        launch()
        waitText("云端在线")
        // A name of only a space counts as blank.
        typeLogin(" ", "")
        waitText("请填写姓名和电话号码")
        // A new name typed with u-1's phone is refused with this message.
        typeLogin("赵六", "13900000001")
        waitText("该姓名已被其他电话号码绑定")
        // a-1's stored device_id belongs to another device, so its correct name and phone are
        // still refused.
        typeLogin("管理甲", "13900000009")
        waitText("请使用管理员手机登录")
        // The spaced phone still matches u-1, so spaces are not part of the comparison.
        typeLogin("王五", "139 0000 0001")
        waitText("食谱")
        assertEquals("u-1", UserSession.getCurrentUserId())
    }

    @Test fun unknownUserIsToldTheCloudIsDownWhenBackendIsOff() {
        Backend.down()
        launch()
        // With the backend down before launch, the status shows the offline text. An unknown user
        // then gets the network message, not the registration prompt.
        waitText("未连接云端")
        typeLogin("王五", "13900000001")
        waitText("无法连接云端服务器，请检查网络")
    }

    @Test fun firstLoginRegistersAfterConfirmation() {
        stub.insert("allowed_users", row("id" to "u-1", "name" to "王五", "phone" to "13900000001", "role" to "employee"))
        launch()
        waitText("云端在线")
        typeLogin("钱七", "13700000007")
        // An unknown name and phone lead to a confirm step with a cancel button instead of an
        // immediate login.
        waitText("首次登录 — 确认注册")
        compose.onNodeWithText("取消").assertIsDisplayed()
        // the cloud write fails: the confirm screen says so and stays
        Backend.down()
        compose.onNodeWithText("登录 / 注册").performClick()
        waitText("云端写入失败，请检查网络")
        stub.insert("allowed_users", row("id" to "u-1", "name" to "王五", "phone" to "13900000001", "role" to "employee"))
        compose.onNodeWithText("登录 / 注册").performClick()
        waitText("食谱")
        // single also proves the failed attempt left no extra 钱七 row.
        val stored = stub.rows("allowed_users").single { it["name"]?.jsonPrimitive?.content == "钱七" }
        assertEquals("13700000007", stored["phone"]!!.jsonPrimitive.content)
    }

    @Test fun userRemovedInTheCloudIsLoggedOutWithNotice() {
        stub.insert("allowed_users", row("id" to "u-1", "name" to "王五", "phone" to "13900000001", "role" to "employee"))
        // The saved user u-2 is absent from the cloud table, so the start-up re-check logs it out
        // and shows the notice.
        savedLogin("u-2", "孙八", "13800000002", inCloud = false)
        launch()
        waitText("您的账号已被管理员移除，请重新登录。")
        assertEquals(false, UserSession.isLoggedIn())
    }

    @Test fun logoutFromAdminHeaderReturnsToLogin() {
        savedLogin("a-1", "管理甲", "13900000009", role = "admin")
        launch()
        waitText("管理")
        compose.onNodeWithText("管理").performClick()
        waitText("退出")
        compose.onNodeWithText("退出").performClick()
        waitText("登录 / 注册")
        val prefs = ctx.getSharedPreferences("canteen_login", Context.MODE_PRIVATE)
        // Logout clears the saved name in the canteen_login preferences, so the next start does
        // not log in silently.
        assertEquals("", prefs.getString("name", ""))
    }
}
