package com.veltevik.canteen.data.repository

import com.veltevik.canteen.AppContext
import com.veltevik.canteen.data.model.AppVersion
import com.veltevik.canteen.data.model.CanteenNotification
import com.veltevik.canteen.data.model.Menu
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.remote.SupabaseApi
import com.veltevik.canteen.data.remote.SupabaseProvider
import com.veltevik.canteen.ui.viewmodels.UserSession
import com.veltevik.canteen.util.AppLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class MenuRepo {

    /**
     * Read on every access so a replaced provider api is picked up.
     */
    private val api: SupabaseApi get() = SupabaseProvider.api
    val notifFlow: Flow<CanteenNotification> = SharedStore.notif

    private var lastInsertError: String = ""

    private fun file(name: String): File? {
        // Returns null until the app context is set.
        val ctx = AppContext.instance ?: return null
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return File(dir, "canteen_$name")
    }

    fun getCategories(): List<String> = SharedStore.categories.toList()

    fun addCategory(name: String): Boolean {
        // The duplicate check is exact and case-sensitive.
        if (name.isBlank() || SharedStore.categories.contains(name)) return false
        SharedStore.categories.add(name)
        SharedStore.saveCategories()
        return true
    }

    suspend fun checkAppVersion(): AppVersion? = withContext(Dispatchers.IO) {
        try { api.getAppVersion().firstOrNull() } catch (e: Exception) { null }
    }

    fun isDateCacheFresh(date: String): Boolean =
        SharedStore.isDateCacheFresh(date)

    fun emitNotif(n: CanteenNotification) {
        SharedStore.notif.tryEmit(n)
    }

    // ── Connectivity ──
    fun isOnline(): Boolean = SupabaseProvider.connected.value
    private suspend fun <T> cloud(block: suspend () -> T): T? = withContext(Dispatchers.IO) {
        try { block() } catch (e: Exception) {
            AppLog.e("MenuRepo", "API: ${e.message}")
            null
        }
    }

    // Up to three attempts, waiting 2s and then 4s between them.
    private suspend fun <T> cloudRetry(block: suspend () -> T): T? {
        repeat(3) {
            val result = cloud(block)
            // A call that succeeds but returns null counts as a failure and is retried.
            if (result != null) return result
            if (it < 2) delay(2000L * (it + 1))
        }
        return null
    }

    private suspend fun fetchAndStoreCloudUsers(): List<User>? {
        val cloud = cloud { api.getUsers() } ?: return null
        // An empty cloud list is treated as a failed fetch, so it never wipes the local user
        // cache.
        if (cloud.isEmpty()) {
            AppLog.e("MenuRepo", "getUsers returned empty list — keep local user cache")
            return null
        }
        // Only local super admins survive the clear; other users missing from the cloud list are
        // dropped before merging.
        val superAdmins = SharedStore.users.filter { UserSession.isSuperAdmin(it.name) }
        SharedStore.users.clear()
        SharedStore.users.addAll(superAdmins)
        mergeUsers(cloud)
        SharedStore.saveUsers()
        return SharedStore.users.toList()
    }

    suspend fun probeSession(): List<User>? {
        val ok = SupabaseProvider.testConnection()
        AppLog.i("MenuRepo", "probeSession: testConnection=$ok")
        if (!ok) return null
        val users = fetchAndStoreCloudUsers()
        // On fetch failure the local cache is returned and the super admin insert is skipped.
        if (users == null) {
            return SharedStore.users.toList()
        }
        // Runs after the fetch so the name check sees the cloud users.
        ensureSuperAdminOnCloud()
        return users
    }

    // Inserts the built-in super admins into the cloud when they are missing locally.
    private suspend fun ensureSuperAdminOnCloud() {
        val superAdmins = listOf(
            User("super-001", "demo_admin_one", "00000000000", "admin"),
            User("super-002", "demo_admin_two", "", "admin")
        )
        for (sa in superAdmins) {
            if (SharedStore.users.none { it.name == sa.name }) {
                val inserted = cloud { api.insertUser(sa) }
                // Prefers the row the cloud returned, falling back to the local template.
                if (inserted != null) SharedStore.users.add(inserted.firstOrNull() ?: sa)
                SharedStore.saveUsers()
            }
        }
    }

    private fun mergeUsers(cloud: List<User>) {
        for (u in cloud) {
            // Matches by id first, then by phone; users with an empty phone are always appended.
            val i = SharedStore.users.indexOfFirst { it.id == u.id }
            if (i >= 0) SharedStore.users[i] = u
            else if (u.phone.isNotEmpty()) {
                val pi = SharedStore.users.indexOfFirst { it.phone == u.phone }
                if (pi >= 0) SharedStore.users[pi] = u
                else SharedStore.users.add(u)
            }
            else SharedStore.users.add(u)
        }
        SharedStore.saveUsers()
    }
    private fun mergeMenus(cloud: List<Menu>) {
        for (m in cloud) {
            val i = SharedStore.menus.indexOfFirst { it.id == m.id }
            // Menus match by id only; unmatched ones are appended.
            if (i >= 0) SharedStore.menus[i] = m else SharedStore.menus.add(m)
        }
        SharedStore.saveMenus()
    }

}
