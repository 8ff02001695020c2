package com.veltevik.canteen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.veltevik.canteen.data.remote.SupabaseProvider
import com.veltevik.canteen.data.repository.SharedStore
import kotlinx.coroutines.runBlocking
import com.veltevik.canteen.ui.viewmodels.UserSession
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import supabase.stub.SupabaseStub

/** The backend stand-in of this test JVM; the app is pointed at it before its first request. */
object Backend {
    private var current: SupabaseStub? = null
    // the port of canteen.backend.url when it is given (the README's start command), else any free one
    private var port = System.getProperty("canteen.backend.url")?.substringAfterLast(':')?.trimEnd('/')?.toIntOrNull() ?: 0

    val stub: SupabaseStub
        get() = current ?: SupabaseStub(port).also {
            current = it
            port = it.url.substringAfterLast(':').trimEnd('/').toInt()
            System.setProperty("canteen.backend.url", it.url)
        }

    /** Takes the backend off the network; the next use of [stub] brings it back on the same port. */
    fun down() { current?.stop(); current = null }
}

fun row(vararg pairs: Pair<String, Any>) = JsonObject(pairs.associate { (k, v) ->
    k to when (v) { is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v); else -> JsonPrimitive(v.toString()) }
})

/** Starts the app as its users do: MainActivity on Robolectric, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    @get:Rule val compose: ComposeTestRule = createEmptyComposeRule()
    val stub get() = Backend.stub
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun freshApp() {
        stub.clear()
        runBlocking { SupabaseProvider.testConnection() }
        UserSession.logout()
        listOf(SharedStore.menus, SharedStore.dynamics, SharedStore.takeout, SharedStore.interactions,
            SharedStore.notifs, SharedStore.users).forEach { it.clear() }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Ends the activity and lets its last backend calls finish, so they land in this test. */
    @After fun closeApp() {
        scenario?.close()
        scenario = null
        settle()
    }

    /** The system picker that the app started answers with [uri]. */
    fun pickerReturns(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        var activity: Activity? = null
        scenario.onActivity { activity = it }
        val shadow = shadowOf(activity!!)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Saved name and phone of a user the device already knows: the next start logs in silently. */
    fun savedLogin(id: String, name: String, phone: String, role: String = "employee", inCloud: Boolean = true) {
        val u = row("id" to id, "name" to name, "phone" to phone, "role" to role, "device_id" to "")
        if (inCloud) stub.insert("allowed_users", u)
        SharedStore.users.add(com.veltevik.canteen.data.model.User(id, name, phone, role))
        ctx.getSharedPreferences("canteen_login", Context.MODE_PRIVATE).edit()
            .putString("name", name).putString("phone", phone).commit()
    }

    fun waitText(text: String, timeout: Long = 15_000) = waitFor("text $text", timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitGone(text: String, timeout: Long = 15_000) = waitFor("no text $text", timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    fun waitDesc(desc: String, timeout: Long = 15_000) = waitFor("description $desc", timeout) {
        compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for a condition; a timeout names what was awaited and what the screen showed. */
    fun waitFor(what: String = "condition", timeout: Long = 15_000, condition: () -> Boolean) = try {
        // the main looper runs between checks, so view-model work that waits for it goes on
        compose.waitUntil(timeout) { ShadowLooper.idleMainLooper(); condition() }
        compose.waitForIdle()
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("waited for $what; screen: ${visibleTexts()}", e)
    }

    /** Waits until the app has stopped talking to the backend and the screen is idle. */
    fun settle() {
        var quiet = 0
        while (quiet < 3) {
            val before = stub.requests
            if (scenario != null) compose.waitForIdle() else ShadowLooper.idleMainLooper()
            Thread.sleep(250)
            quiet = if (stub.requests == before) quiet + 1 else 0
        }
    }

    /** Every text on screen (dialogs included), in tree order. */
    fun visibleTexts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.children.forEach { walk(it) }
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
        return out
    }
}
