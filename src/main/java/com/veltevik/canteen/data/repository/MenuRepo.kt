/*
 * Connects the app's screens to the Supabase REST API and mirrors menus, users, takeout orders,
 * interactions, dynamics and notifications into the in-memory lists held by SharedStore. Most
 * remote calls go through cloud or cloudRetry, which run on the IO dispatcher and turn any
 * exception into null. Callers then fall back to the SharedStore copy whenever that result is
 * null. Writes usually go to the cloud first when isOnline() reports a connection, then update the
 * matching SharedStore list and call its save method where the data is persisted. Because every
 * method shares SharedStore, merges, replacements and removals made by one call are seen by all
 * the others.
 */
package com.veltevik.canteen.data.repository

import android.util.Log
import com.veltevik.canteen.AppContext
import com.veltevik.canteen.data.model.AppVersion
import com.veltevik.canteen.data.model.CanteenNotification
import com.veltevik.canteen.data.model.Dynamic
import com.veltevik.canteen.data.model.Menu
import com.veltevik.canteen.data.model.TakeoutOrder
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.model.UserInteraction
import com.veltevik.canteen.data.remote.SupabaseApi
import com.veltevik.canteen.data.remote.SupabaseProvider
import com.veltevik.canteen.ui.viewmodels.UserSession
import com.veltevik.canteen.util.AppLog
import com.veltevik.canteen.util.DateUtils
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class MenuRepo {

    /**
     * A getter rather than a stored value, so each access reads SupabaseProvider.api again and
     * picks up whatever client the provider currently holds.
     */
    internal val api: SupabaseApi get() = SupabaseProvider.api
    val notifFlow: Flow<CanteenNotification> = SharedStore.notif

    /**
     * Returns null when no application context is available yet. Otherwise it prefers the external
     * files directory and falls back to internal storage, prefixing every name with "canteen_".
     */
    private fun file(name: String): File? {
        val ctx = AppContext.instance ?: return null
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return File(dir, "canteen_$name")
    }

    fun getCategories(): List<String> = SharedStore.categories.toList()

    /**
     * Rejects blank names and exact, case-sensitive duplicates, returning false for them. Only an
     * accepted name is appended and persisted through SharedStore.saveCategories.
     */
    fun addCategory(name: String): Boolean {
        if (name.isBlank() || SharedStore.categories.contains(name)) return false
        SharedStore.categories.add(name)
        SharedStore.saveCategories()
        return true
    }

    /**
     * Yields the first version row from the server. Both an empty result and any exception give
     * null, so callers cannot tell "no version published" from "request failed".
     */
    suspend fun checkAppVersion(): AppVersion? = withContext(Dispatchers.IO) {
        try { api.getAppVersion().firstOrNull() } catch (e: Exception) { null }
    }

    fun isDateCacheFresh(date: String): Boolean =
        SharedStore.isDateCacheFresh(date)

    /**
     * tryEmit never suspends. Its boolean result is ignored, so a notification the shared flow
     * cannot accept right away is dropped without notice.
     */
    fun emitNotif(n: CanteenNotification) {
        SharedStore.notif.tryEmit(n)
    }

    // ── Connectivity ──
    fun isOnline(): Boolean = SupabaseProvider.connected.value
    /**
     * The common wrapper for remote calls. It switches to Dispatchers.IO, logs the exception
     * message, and returns null on any Exception, so a null result always means "fall back to
     * local data".
     */
    private suspend fun <T> cloud(block: suspend () -> T): T? = withContext(Dispatchers.IO) {
        try { block() } catch (e: Exception) {
            AppLog.e("MenuRepo", "API: ${e.message}")
            null
        }
    }

    // Up to three attempts, waiting 2s and then 4s between them.
    private suspend fun <T> cloudRetry(block: suspend () -> T): T? {
        // Attempts are numbered 0, 1 and 2, and delays happen only after attempts 0 and 1: 2000 ms
        // × 1 = 2 s, then 2000 ms × 2 = 4 s. That is at most 6 s of waiting before null. A block
        // that legitimately returns null is also retried as if it had failed.
        repeat(3) {
            val result = cloud(block)
            if (result != null) return result
            if (it < 2) delay(2000L * (it + 1))
        }
        return null
    }

    /**
     * Returns null both on a failed request and on an empty cloud list. An empty response
     * therefore never wipes the local users.
     */
    private suspend fun fetchAndStoreCloudUsers(): List<User>? {
        val cloud = cloud { api.getUsers() } ?: return null
        if (cloud.isEmpty()) {
            AppLog.e("MenuRepo", "getUsers returned empty list — keep local user cache")
            return null
        }
        // Super admins are taken from the local list before it is cleared. They survive even when
        // the cloud does not return them, and the cloud rows are then merged on top of them.
        val superAdmins = SharedStore.users.filter { UserSession.isSuperAdmin(it.name) }
        SharedStore.users.clear()
        SharedStore.users.addAll(superAdmins)
        mergeUsers(cloud)
        SharedStore.saveUsers()
        return SharedStore.users.toList()
    }

    /**
     * Returns null only when the connection test fails. If the test passes but the user fetch
     * fails, the cached users are returned and the super-admin check is skipped.
     */
    suspend fun probeSession(): List<User>? {
        val ok = SupabaseProvider.testConnection()
        AppLog.i("MenuRepo", "probeSession: testConnection=$ok")
        if (!ok) return null
        val users = fetchAndStoreCloudUsers()
        if (users == null) {
            return SharedStore.users.toList()
        }
        // Runs after the fetch, so the name check inside sees the freshly merged cloud users
        // rather than a stale cache.
        ensureSuperAdminOnCloud()
        return users
    }

    // Inserts the built-in super admins into the cloud when they are missing locally.
    private suspend fun ensureSuperAdminOnCloud() {
        val superAdmins = listOf(
            User("super-001", "demo_admin_one", "00000000000", "admin"),
            User("super-002", "demo_admin_two", "", "admin")
        )
        // Matching is by name only. A built-in admin is inserted only when no local user has that
        // name. On success the server's returned row is stored, or the built-in record itself when
        // the server returns no row. A failed insert adds nothing locally.
        for (sa in superAdmins) {
            if (SharedStore.users.none { it.name == sa.name }) {
                val inserted = cloud { api.insertUser(sa) }
                if (inserted != null) SharedStore.users.add(inserted.firstOrNull() ?: sa)
                SharedStore.saveUsers()
            }
        }
    }

    /**
     * Matches by id first, then by a non-empty phone number. For example, a local user with id "a"
     * and phone "123" is replaced by a cloud user with id "b" and the same phone. Cloud users that
     * match neither way are appended. Local users absent from the cloud are kept.
     */
    private fun mergeUsers(cloud: List<User>) {
        for (u in cloud) {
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
    /**
     * Upserts by id and never deletes, so local menus missing from the cloud stay until a range or
     * date replacement removes them.
     */
    private fun mergeMenus(cloud: List<Menu>) {
        for (m in cloud) {
            val i = SharedStore.menus.indexOfFirst { it.id == m.id }
            if (i >= 0) SharedStore.menus[i] = m else SharedStore.menus.add(m)
        }
        SharedStore.saveMenus()
    }

    /**
     * Reset to empty at the start of every insertMenu. It then holds the HTTP code plus up to 200
     * characters of the error body, with any fallback error messages appended after " | ".
     */
    var lastInsertError: String = ""
        private set

    // ── 菜单管理 ─────────────────────────────────────────

    /**
     * 合并某日期区间的菜单：先删除该区间本地旧数据，再用云端结果替换
     */
    private fun mergeMenusRange(cloud: List<Menu>, from: String, to: String) {
        // The date filter uses string range comparison, so it only selects the right menus when
        // the date strings sort as text in calendar order. Cloud rows are appended without an id
        // check, because every local row in that range has just been removed.
        SharedStore.menus.removeAll { it.date in from..to }
        SharedStore.menus.addAll(cloud)
        SharedStore.saveMenus()
    }

    /**
     * 合并云端 Dynamic 数据到 SharedStore：同 id 替换，否则新增
     */
    private fun mergeDynamics(cloud: List<Dynamic>) {
        // Upserts by id. Persistence happens once after the whole batch rather than per item.
        for (d in cloud) {
            val idx = SharedStore.dynamics.indexOfFirst { it.id == d.id }
            if (idx >= 0) SharedStore.dynamics[idx] = d
            else SharedStore.dynamics.add(d)
        }
        SharedStore.saveDynamics()
    }

    suspend fun menusByDate(date: String): List<Menu> {
        // "eq.$date" is a PostgREST equality filter on the date column. Up to three attempts are
        // made before falling back to the local cache.
        val cloud = cloudRetry {
            api.getMenus("eq.$date")
        }
        if (cloud != null) {
            // 精确合并：只更新查询到的日期，不动其他日期本地缓存
            // 先删除本地该日期中云端已不存在的数据，再合并
            SharedStore.menus.removeAll { it.date == date && cloud.none { m -> m.id == it.id } }
            mergeMenus(cloud)
        }
        return SharedStore.menus.filter { it.date == date }
    }

    suspend fun getAllMenus(): List<Menu> {
        // 拉取今天前后 7 天的菜单，替换本地该区间数据
        val today = DateUtils.today()
        // The !! throws if DateUtils.today() returns null. The window runs from seven days before
        // to seven days after today inclusive, which is fifteen dates.
        val from = DateUtils.minusDays(today!!, 7)
        val to = DateUtils.plusDays(today, 7)
        val cloud = cloudRetry {
            api.getMenusBetween("gte.$from", "lte.$to")
        }
        if (cloud != null) {
            // Replaces the whole window at once, so server-side deletions inside it disappear
            // locally. Menus outside the window are left untouched.
            mergeMenusRange(cloud, from, to)
            AppLog.i("MenuRepo", "getAllMenus: range $from~$to, cloud=${cloud.size}, total=${SharedStore.menus.size}")
        }
        // Returns every cached menu, including dates outside the fetched window, sorted by the
        // date string.
        return SharedStore.menus.sortedBy { it.date }
    }

    suspend fun forceGetAllMenus(): List<Menu> {
        // 强制拉取 ±7 天范围，精确替换
        val today = DateUtils.today()
        val from = DateUtils.minusDays(today!!, 7)
        val to = DateUtils.plusDays(today, 7)
        // Issues the same ranged request and window replacement as getAllMenus.
        val cloud = cloudRetry {
            api.getMenusBetween("gte.$from", "lte.$to")
        }
        if (cloud != null) {
            mergeMenusRange(cloud, from, to)
            AppLog.i("MenuRepo", "forceGetAllMenus: range $from~$to, cloud=${cloud.size}, total=${SharedStore.menus.size}")
        }
        return SharedStore.menus.sortedBy { it.date }
    }

    /** 手动标记同步时间 */
    fun markSynced() {
        SharedStore.saveSyncTime()
    }

    /**
     * Builds the JSON body by hand. image_url and category are left out when empty rather than
     * sent as empty strings, while every other field is always present.
     */
    private fun menuToBody(m: Menu): JsonObject = buildJsonObject {
        put("id", JsonPrimitive(m.id))
        put("date", JsonPrimitive(m.date))
        put("meal_type", JsonPrimitive(m.meal_type))
        put("dish_name", JsonPrimitive(m.dish_name))
        put("likes_count", JsonPrimitive(m.likes_count))
        put("dislikes_count", JsonPrimitive(m.dislikes_count))
        put("updated_by_admin_id", JsonPrimitive(m.updated_by_admin_id))
        if (m.image_url.isNotEmpty()) put("image_url", JsonPrimitive(m.image_url))
        if (m.category.isNotEmpty()) put("category", JsonPrimitive(m.category))
    }


    /**
     * Returns true when the primary insert succeeds or when the simple-insert fallback completes
     * without throwing. The fallback's own response code is not inspected. Offline, or after both
     * attempts fail, the menu is kept only in the local store and false is returned.
     */
    suspend fun insertMenu(m: Menu): Boolean {
        // Ensure id present
        val menu = if (m.id.isBlank()) m.copy(id = "m-${System.currentTimeMillis()}-${(1000..9999).random()}") else m

        // Serialized once; the fallbacks reuse the same request body
        val bodyStr = menuToBody(menu).toString()
        // A single RequestBody is built once and handed to both the primary and the fallback call.
        val bodyRb = bodyStr.toRequestBody("application/json".toMediaType())

        lastInsertError = ""
        if (isOnline()) {
            // Primary insert, then a simple-insert fallback
            try {
                AppLog.i("MenuRepo", "insertMenu dish=${menu.dish_name} date=${menu.date}")
                val r = withContext(Dispatchers.IO) { api.insertMenuBody(bodyRb) }
                if (r.isSuccessful) {
                    // On success the server's rows are merged by id, so a server-side change to
                    // the returned row replaces the submitted menu locally.
                    r.body()?.let { mergeMenus(it) }
                    return true
                } else {
                    // Reading the error body can itself throw, so any failure there is reduced to
                    // an empty string to keep the fallback path running.
                    val errBody = try { r.errorBody()?.string().orEmpty() } catch (_: Exception) { "" }
                    val msg = "insertMenu HTTP ${r.code()} meal_type=${menu.meal_type}: $errBody"
                    Log.e("MenuRepo", msg); AppLog.e("MenuRepo", msg)
                    lastInsertError = "HTTP ${r.code()}: ${errBody.take(200)}"
                    // ── FALLBACK: retry with the simple insert ──
                    try {
                        AppLog.i("MenuRepo", "insertMenu fallback for dish=${menu.dish_name}")
                        withContext(Dispatchers.IO) { api.insertMenuSimpleBody(bodyRb) }
                        AppLog.w("insertMenu fallback OK for meal_type=${menu.meal_type}")
                        return true
                    } catch (e2: Exception) {
                        val msg2 = "insertMenu fallback failed: ${e2.message}"
                        Log.e("MenuRepo", msg2); AppLog.e("MenuRepo", msg2, e2)
                        lastInsertError += " | fallback: ${e2.message}"
                    }
                }
            } catch (e: Exception) {
                val msg = "insertMenu error: ${e.message}"
                Log.e("MenuRepo", msg); AppLog.e("MenuRepo", msg, e)
                lastInsertError = e.message ?: "unknown"
                // ── FALLBACK on exception too ──
                try {
                    withContext(Dispatchers.IO) { api.insertMenuSimpleBody(bodyRb) }
                    AppLog.w("insertMenu fallback OK after exception for meal_type=${menu.meal_type}")
                    return true
                } catch (e2: Exception) {
                    val msg2 = "insertMenu fallback also failed: ${e2.message}"
                    Log.e("MenuRepo", msg2); AppLog.e("MenuRepo", msg2, e2)
                    lastInsertError += " | fallback: ${e2.message}"
                }
            }
        }
        // Reached only when no cloud path returned true. The menu is appended without checking for
        // an existing id, and false tells the caller it was not stored remotely.
        SharedStore.menus.add(menu)
        SharedStore.saveMenus()
        return false
    }

    // Counts orders not yet picked up, from the cloud when reachable, else from the local store
    suspend fun takeoutCount(date: String): Int {
        // The cloud count trusts the date filter of the query and counts every returned row that
        // is not picked up. mergeTakeout only adds unseen ids, so local copies of existing orders
        // keep their old picked_up value.
        if (isOnline()) {
            val r = cloud { api.getTakeout("eq.$date") }
            if (r != null) { mergeTakeout(r); return r.count { !it.picked_up } }
        }
        return SharedStore.takeout.count { it.date == date && !it.picked_up }
    }

    // ─── Takeout ───
    suspend fun toggleTakeoutPickedUp(orderId: String, pickedUp: Boolean): Boolean {
        // Offline requests are refused outright. The local order changes only after the cloud
        // accepted the update.
        if (!isOnline()) return false
        val body = buildJsonObject { put("picked_up", JsonPrimitive(pickedUp)) }
        val ok = cloud { api.updateTakeoutMap("eq.$orderId", body) } != null
        if (ok) {
            val idx = SharedStore.takeout.indexOfFirst { it.id == orderId }
            if (idx >= 0) {
                SharedStore.takeout[idx] = SharedStore.takeout[idx].copy(picked_up = pickedUp)
            }
        }
        return ok
    }

    suspend fun submitTakeout(o: TakeoutOrder): Boolean {
        // Orders without an id get a generated one before upload
        val built = if (o.id.isBlank()) o.copy(
            id = "to-${System.currentTimeMillis()}-${(1000..9999).random()}"
        ) else o
        // The && short-circuits, so no request is made offline. The order is added locally only
        // after the cloud insert returned a result.
        val ok = isOnline() && cloud {
            api.insertTakeout(built)
        } != null
        if (ok) SharedStore.takeout.add(built)
        return ok
    }

    suspend fun cancelTakeout(userId: String, date: String): Boolean {
        if (!isOnline()) return false
        // Fails only if the lookup fails. Each found row is then deleted one request at a time,
        // individual delete failures are ignored, and all of the user's local orders for that date
        // are removed.
        val rows = cloud { api.getTakeoutByUser("eq.$date", "eq.$userId") } ?: return false
        rows.forEach { cloud { api.deleteTakeout("eq.${it.id}") } }
        SharedStore.takeout.removeAll { it.user_id == userId && it.date == date }
        return true
    }

    suspend fun getUserTakeout(userId: String, date: String): TakeoutOrder? {
        if (isOnline()) {
            // An empty or failed cloud lookup falls back to the local store
            cloud { api.getTakeoutByUser("eq.$date", "eq.$userId") }?.let { if (it.isNotEmpty()) return it.first() }
        }
        return SharedStore.takeout.find { it.user_id == userId && it.date == date }
    }

    suspend fun takeoutOrders(date: String): List<TakeoutOrder> =
        if (isOnline()) cloud { api.getTakeout("eq.$date") } ?: SharedStore.takeout.filter { it.date == date } else SharedStore.takeout.filter { it.date == date }

    // ── Menus ────────────────────────────────────────────────────────────────

    suspend fun removeMenu(id: String) {
        // Deletes only on the server. The local menu list is not changed, and offline the call
        // does nothing.
        if (isOnline()) cloud { api.deleteMenu("eq.$id") }
    }

    /**
     * Ids come from the cloud when it answers, otherwise from the local cache. Deletes are sent
     * only while online. All local menus for the date are removed in every case.
     */
    suspend fun removeMenusByDate(date: String) {
        ((if (isOnline()) cloud { api.getMenus("eq.$date") } else null)
            ?: SharedStore.menus.filter { it.date == date })
            .forEach { if (isOnline()) cloud { api.deleteMenu("eq.${it.id}") } }
        SharedStore.menus.removeAll { it.date == date }
        SharedStore.saveMenus()
    }

    // ── Takeout ──────────────────────────────────────────────────────────────

    private fun mergeTakeout(cloud: List<TakeoutOrder>) { cloud.forEach { o -> if (SharedStore.takeout.none { it.id == o.id }) SharedStore.takeout.add(o) } }

    // ── Interactions ──────────────────────────────────────────────────────────

    suspend fun submitInteraction(i: UserInteraction) {
        // Removing any earlier entry for the same dish and user first keeps at most one local
        // interaction per pair. The new entry is stored locally even when offline, and the cloud
        // insert result is ignored.
        val int = if (i.id.isBlank()) i.copy(id = "ix-" + System.currentTimeMillis() + "-" + (1000..9999).random()) else i
        removeInteraction(int.dish_id, int.user_id)
        SharedStore.interactions.add(int)
        if (!isOnline()) return
        cloud { api.insertInteraction(int) }
    }

    suspend fun removeInteraction(dishId: String, userId: String) {
        // Removes every interaction of that user on that dish regardless of interaction_type, both
        // locally and, when online, on the server.
        SharedStore.interactions.removeAll { it.dish_id == dishId && it.user_id == userId }
        if (isOnline()) cloud { api.deleteInteraction("eq.$dishId", "eq.$userId") }
    }

    // ── 在线时优先取云端数据，失败或离线时按菜品过滤本地缓存 ──

    suspend fun interactions(dishId: String): List<UserInteraction> {
        if (isOnline()) {
            // A cloud result is returned as it is without updating the local cache. Only a failed
            // or offline request uses the cached interactions.
            cloud { api.getInteractions("eq.$dishId") }?.let { return it }
        }
        return SharedStore.interactions.filter { it.dish_id == dishId }
    }

    suspend fun allInteractions(): List<UserInteraction> {
        // When the cache counts as fresh no request is made. Otherwise the full interaction list
        // from the server replaces the local one wholesale.
        if (!SharedStore.isCacheFresh()) {
            val remote = cloudRetry { api.getAllInteractions() }
            if (remote != null) {
                SharedStore.interactions.clear()
                SharedStore.interactions.addAll(remote)
                SharedStore.saveInteractions()
            }
            // 远端失败时返回本地缓存
            return SharedStore.interactions.toList()
        }
        return SharedStore.interactions.toList()
    }

    suspend fun refreshInteractions(): List<UserInteraction> {
        // Unlike allInteractions, this ignores cache freshness and always tries the server.
        val remote = cloudRetry { api.getAllInteractions() }
        if (remote != null) {
            SharedStore.interactions.clear()
            SharedStore.interactions.addAll(remote)
            SharedStore.saveInteractions()
        }
        return SharedStore.interactions.toList()
    }

    // ── 动态：优先增量同步，失败时全量同步，再失败时返回缓存 ──
    suspend fun dynamics(): List<Dynamic> {
        AppLog.i("MenuRepo", "dynamics() called: isOnline=${isOnline()} cachedSize=${SharedStore.dynamics.size}")
        // Offline and cached results are sorted the same way: newest created_at first, with id
        // descending to break ties.
        if (!isOnline()) {
            AppLog.i("MenuRepo", "dynamics: offline, returning cached ${SharedStore.dynamics.size}")
            return SharedStore.dynamics.sortedWith(
                compareByDescending<Dynamic> { it.created_at }.thenByDescending { it.id }
            )
        }

        val lastSync = SharedStore.getDynamicsSyncTime()
        // A full sync is needed when no sync time has been recorded or the cache is empty. An
        // empty cache with a recorded time would otherwise only ever receive newer items.
        val needsFullSync = lastSync == 0L || SharedStore.dynamics.isEmpty()
        AppLog.i("MenuRepo", "dynamics: lastSync=$lastSync needFullSync=$needsFullSync")

        if (!needsFullSync) {
            // The last sync time is in epoch milliseconds. It is formatted in UTC without a zone
            // suffix or milliseconds for the "gt." filter, so only dynamics created after it are
            // requested.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val sinceIso = sdf.format(Date(lastSync))
            AppLog.i("MenuRepo", "dynamics: incremental fetch since=$sinceIso")
            val incremental = cloud { api.getDynamicsSince("gt.$sinceIso") }
            if (incremental != null) {
                AppLog.i("MenuRepo", "dynamics incremental: received ${incremental.size} items")
                if (incremental.isNotEmpty()) {
                    mergeDynamics(incremental)
                    AppLog.i("MenuRepo", "dynamics incremental: merged, total=${SharedStore.dynamics.size}")
                }
                // An empty incremental result still counts as success, so the sync time is updated
                // and the cache saved.
                SharedStore.saveDynamicsSyncTime()
                SharedStore.saveDynamics()
                AppLog.i("MenuRepo", "dynamics incremental DONE: total=${SharedStore.dynamics.size} cacheSaved")
                return SharedStore.dynamics.sortedWith(
                    compareByDescending<Dynamic> { it.created_at }.thenByDescending { it.id }
                )
            }
            AppLog.i("MenuRepo", "dynamics incremental FAILED (null), falling back to full sync")
            // 增量同步失败，fallthrough 到全量同步
        }

        AppLog.i("MenuRepo", "dynamics: starting full sync")
        // Also reached when the incremental fetch failed. A successful full fetch replaces the
        // cache entirely and records a new sync time.
        val remote = cloud { api.getDynamics() }
        if (remote != null) {
            SharedStore.dynamics.clear()
            SharedStore.dynamics.addAll(remote)
            SharedStore.saveDynamics()
            SharedStore.saveDynamicsSyncTime()
            AppLog.i("MenuRepo", "dynamics full sync DONE: loaded ${remote.size}, cacheSaved")
            return remote.sortedWith(
                compareByDescending<Dynamic> { it.created_at }.thenByDescending { it.id }
            )
        }
        AppLog.i("MenuRepo", "dynamics full sync FAILED, returning cached=${SharedStore.dynamics.size}")
        return SharedStore.dynamics.sortedWith(
            compareByDescending<Dynamic> { it.created_at }.thenByDescending { it.id }
        )
    }

    // The refresh of dynamics from the cloud, the updates of a user's phone and device binding,
    // pinning, and inserting dynamics.

    // Numeric part of a dynamic id, used to order dynamics newest first
    private fun numericIdOf(id: String): Long = id.filter { it.isDigit() }.toLongOrNull() ?: 0L

    // ==================== DYNAMICS ====================
    suspend fun forceRefreshDynamics(): List<Dynamic> {
        AppLog.i("MenuRepo", "forceRefreshDynamics: isOnline=${isOnline()}")
        // Skips the incremental path entirely and replaces the cache with the full server list
        // whenever it answers.
        if (isOnline()) {
            val cloudData = cloud { api.getDynamics() }
            if (cloudData != null) {
                SharedStore.dynamics.clear()
                SharedStore.dynamics.addAll(cloudData)
                SharedStore.saveDynamics()
                SharedStore.saveDynamicsSyncTime()
                AppLog.i("MenuRepo", "forceRefreshDynamics: replaced with ${cloudData.size} cloud dynamics")
                // Pinned dynamics come first, because descending order on a Boolean puts true
                // before false. Within each group the larger numeric id comes first.
                return cloudData.sortedWith(compareByDescending<Dynamic> { it.pinned }.thenByDescending { d -> numericIdOf(d.id) })
            }
        }
        AppLog.i("MenuRepo", "forceRefreshDynamics FAILED, returning cached=${SharedStore.dynamics.size}")
        return SharedStore.dynamics.sortedWith(
            compareByDescending<Dynamic> { it.pinned }.thenByDescending { numericIdOf(it.id) }
        )
    }

    // ==================== USER ====================
    /** True only when the cloud accepted the new number. */
    suspend fun updateUserPhone(userId: String, phone: String): Boolean =
        isOnline() && cloud { api.updateUser("eq.$userId", mapOf("phone" to phone)) } != null
    suspend fun resetDeviceBinding(userId: String): Boolean {
        if (!isOnline()) return false
        // Clears the binding by sending an empty string for device_id. Local user records are not
        // updated.
        return cloud { api.updateUser("eq.$userId", mapOf("device_id" to "")) } != null
    }
    /** Makes an admin an employee again; true only when the cloud accepted it. */
    suspend fun demoteAdmin(userId: String): Boolean {
        if (!isOnline()) return false
        // The local record is changed and saved only after the cloud accepted the role change.
        // Offline, nothing changes and false is returned.
        val ok = cloud { api.updateUser("eq.$userId", mapOf("role" to "employee")) } != null
        if (ok) {
            val idx = SharedStore.users.indexOfFirst { it.id == userId }
            if (idx >= 0) { SharedStore.users[idx] = SharedStore.users[idx].copy(role = "employee"); SharedStore.saveUsers() }
        }
        return ok
    }
    // ==================== DYNAMICS WRITE ====================
    suspend fun togglePin(dynamicId: String, pinned: Boolean): Boolean {
        if (!isOnline()) return false
        // Cloud-only. The local dynamic's pinned flag is not changed here.
        return cloud { api.updateDynamic("eq.$dynamicId", mapOf("pinned" to pinned)) } != null
    }
    suspend fun insertDynamic(d: Dynamic) {
        // The dynamic is stored locally even if the cloud insert fails or the device is offline.
        // It is appended without an id check.
        val dd = if (d.id.isBlank()) d.copy(id = "d-${System.currentTimeMillis()}-${(1000..9999).random()}") else d
        if (isOnline()) cloud { api.insertDynamic(dd) }
        SharedStore.dynamics.add(dd); SharedStore.saveDynamics()
    }

    // ══════════════════════════════════════════════════
    //  DYNAMIC ITEMS
    // ══════════════════════════════════════════════════

    suspend fun removeDynamic(id: String): Boolean {
        // The local copy is removed whatever the cloud outcome, and true is always returned.
        if (isOnline()) cloud { api.deleteDynamic("eq.$id") }
        SharedStore.dynamics.removeAll { it.id == id }
        SharedStore.saveDynamics()
        return true
    }

    // Toggles the user's "like" on a dynamic and returns the recounted likes, or null on failure
    suspend fun toggleDynamicLike(dynamicId: String, userId: String): Int? {
        if (!isOnline()) {
            return null
        }

        try {
            // Get current interactions
            val interactions = cloud { api.getInteractions("eq.$dynamicId") } ?: return null

            // The user's existing "like" decides the direction: an existing like is removed,
            // otherwise a new one is inserted.
            val existing = interactions.find { it.user_id == userId && it.interaction_type == "like" }

            if (existing != null) {
                // Unlike
                cloud { api.deleteInteraction("eq.$dynamicId", "eq.$userId") }
            } else {
                // Like
                val newInteraction = UserInteraction(
                    id = "dl-${System.currentTimeMillis()}-${(1000..9999).random()}",
                    user_id = userId,
                    dish_id = dynamicId,
                    interaction_type = "like"
                )
                val ok = cloud { api.insertInteraction(newInteraction) }
                if (ok == null) {
                    AppLog.e("MenuRepo", "toggleDynamicLike insertInteraction failed")
                    return null
                }
            }

            // Get actual count from interactions table
            val allInteractions = cloud { api.getInteractions("eq.$dynamicId") } ?: return null
            val actualCount = allInteractions.count { it.interaction_type == "like" }

            // Try to sync the likes count to the dynamic; failures are ignored
            try {
                // cloud already catches exceptions, so a failed count update only logs. The local
                // cache and the returned value still use the recounted number.
                cloud { api.updateDynamicLikesCount("eq.$dynamicId", mapOf("likes_count" to actualCount)) }
            } catch (e: Exception) {
            }

            // Update local cache
            val idx = SharedStore.dynamics.indexOfFirst { it.id == dynamicId }
            // The local copy is updated only if the dynamic is cached. The list is saved either
            // way.
            if (idx >= 0) {
                SharedStore.dynamics[idx] = SharedStore.dynamics[idx].copy(likes_count = actualCount)
            }
            SharedStore.saveDynamics()

            AppLog.i("MenuRepo", "toggleDynamicLike dynamicId=$dynamicId actualCount=$actualCount")
            return actualCount
        } catch (e: Exception) {
            AppLog.e("MenuRepo", "toggleDynamicLike failed: ${e.message}", e)
            return null
        }
    }

    // ── User like status ──────────────────────────────────────────────────────

    /**
     * Returns the set of dish IDs (those starting with "d-") that [userId] has liked.
     * If offline or on error, returns an empty set.
     */
    suspend fun getUserLikeStatus(userId: String): Set<String> {
        if (!isOnline()) return emptySet()
        return try {
            val result = cloud { api.getAllInteractions() } ?: return emptySet()
            // The "d-" prefix selects dynamic ids of the form insertDynamic generates, keeping
            // dish likes out of the result.
            result.filter {
                it.user_id == userId &&
                        it.interaction_type == "like" &&
                        it.dish_id.startsWith("d-")
            }.map { it.dish_id }.toSet()
        } catch (e: Exception) {
            AppLog.e("MenuRepo", "getUserLikeStatus failed: ${e.message}", e)
            emptySet()
        }
    }

    // ── Image upload ──────────────────────────────────────────────────────────

    /** Maps a file extension to an image MIME type, defaulting to JPEG. */
    internal fun mimeType(ext: String): String = when (ext.lowercase(Locale.ROOT)) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "bmp" -> "image/bmp"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "image/jpeg"
    }

    /** Normalises a missing or non-standard "image/jpg" MIME type to "image/jpeg". */
    internal fun fixMime(mime: String?): String? {
        // Matching ignores case: "image/JPG" and null both become "image/jpeg". Any other value is
        // returned with its original casing.
        val lower = mime?.lowercase(Locale.ROOT)
        return if (lower != "image/jpg" && lower != null) mime else "image/jpeg"
    }

    suspend fun uploadImage(localPath: String): String? {
        // A blank path or a missing file returns null before any upload is attempted.
        if (localPath.isBlank()) return null
        return withContext(Dispatchers.IO) {
            val file = File(localPath)
            if (!file.exists()) return@withContext null
            val ext = file.extension
            // The stored name is the current epoch milliseconds plus the original extension. A
            // file without an extension gets a name ending in "." and the JPEG MIME type.
            val fileName = "${System.currentTimeMillis()}.$ext"
            // The whole file is read into memory before upload. Whatever uploadFile returns is
            // passed back, or null on any exception.
            cloud { SupabaseProvider.uploadFile("canteen-images", fileName, file.readBytes(), mimeType(ext)) }
        }
    }

    // ── Notification writes ───────────────────────────────────────────────────

    suspend fun insertNotification(n: CanteenNotification) {
        // Ids follow the same pattern as the other generated ids: a prefix, the current epoch
        // milliseconds and a random number from 1000 to 9999.
        val notif = if (n.id.isBlank())
            n.copy(id = "n-${System.currentTimeMillis()}-${(1000..9999).random()}")
        else n

        if (isOnline()) {
            val ok = cloud { api.insertNotification(notif) }
            if (ok == null) {
                AppLog.e("MenuRepo", "insertNotification cloud failed: ${notif.title}")
            } else {
                AppLog.i("MenuRepo", "insertNotification cloud OK: ${notif.title} id=${notif.id}")
            }
        }

        // Always keep an in-memory copy and emit it locally
        SharedStore.notifs += notif
        // The emit happens after the add to SharedStore.notifs, so collectors that read the list
        // see the new entry.
        emitNotif(notif)
    }

    // ── Notification reads ────────────────────────────────────────────────────

    /**
     * Returns only the notifications from the last 24 hours on the server that are
     * NOT already in [SharedStore.notifs]. Does NOT replace the full list — new
     * items are appended so existing notifications are never lost.
     */
    suspend fun fetchNewNotifications(): List<CanteenNotification> {
        // Returns an empty list after three failed attempts, leaving the local notifications
        // unchanged.
        val result = cloudRetry { api.getNotifications() }
            ?: return emptyList()

        // Filter to last 24 hours
        val cutoff = Instant.now().minusSeconds(86_400).toString()
        val fresh = result.filter { it.created_at >= cutoff }

        // Keep only notifications whose IDs don't exist locally yet
        val newOnes = fresh.filter { server -> SharedStore.notifs.none { it.id == server.id } }

        if (newOnes.isNotEmpty()) {
            AppLog.i("MenuRepo", "fetchNewNotifications: ${newOnes.size} new, types=${newOnes.map { it.type }}")
            SharedStore.notifs.addAll(newOnes)
        }

        return newOnes
    }

    // ── Allowed users ─────────────────────────────────────────────────────────

    suspend fun getAllowedUsers(): List<User> {
        if (isOnline()) {
            // Offline, or when the cloud fetch fails or comes back empty, the cached users are
            // returned.
            fetchAndStoreCloudUsers()?.let { return it }
        }
        return SharedStore.users.toList()
    }

    // ==================== 允许列表管理 ====================

    /**
     * 管理员添加新用户。
     *
     * 行为：
     *  - 手机号不能与另一个用户（不同 id）重复，否则返回错误提示。
     *  - 在线时：如果已有同名（不区分大小写）且未绑定手机的用户，只在云端修补其手机号，
     *    并更新本地 SharedStore.users 中的对应条目；否则向云端插入新用户并加入本地。
     *  - 离线时（以及插入新用户之后）：按 id 在本地去重后加入。
     *
     * 成功返回 null，失败返回错误提示。
     */
    suspend fun addAllowedUser(user: User): String? {
        // Fetching first means the duplicate-phone check runs against fresh cloud data whenever
        // the device is online.
        val users = getAllowedUsers()
        // 强制执行：不能有两个人共享同一个手机号
        if (user.phone.isNotEmpty()) {
            // A user may keep their own number, because only a different id counts as a duplicate.
            // Empty phone numbers are never checked.
            users.firstOrNull { it.phone == user.phone && it.id != user.id }?.let { dup ->
                return "该电话号码已被「${dup.name}」绑定"
            }
        }

        // ── 在线：查找同名且未绑定手机的用户 ──
        // 按名称不区分大小写比较，以便大小写差异不会创建第二行。
        if (isOnline()) {
            // Only users without a phone qualify. A same-named user who already has a number leads
            // to a new insert instead of a patch.
            val cloudMatch = users.firstOrNull { it.name.equals(user.name, ignoreCase = true) && it.phone.isEmpty() }
            if (cloudMatch == null) {
                // 新用户——将其持久化到云端，然后添加到本地共享存储。
                val inserted = cloud { api.insertUser(user) }
                    ?: return "云端写入失败，请检查网络"
                // After adding the server's row, execution falls through to the local id check
                // below.
                if (inserted.isNotEmpty()) SharedStore.users.add(inserted[0])
            } else {
                // 现有用户——仅修补电话号码，永远不会创建新行。
                val prev = cloud { api.updateUser("eq.${cloudMatch.id}", mapOf("phone" to user.phone)) }
                if (prev == null) return "绑定电话失败，请检查网络"
                // local cache 也更新
                val idx = SharedStore.users.indexOfFirst { it.id == cloudMatch.id }
                // The patched record is rebuilt from the cached match plus the new phone rather
                // than taken from the server's response.
                if (idx >= 0) SharedStore.users[idx] = cloudMatch.copy(phone = user.phone)
                SharedStore.saveUsers()
                return null
            }
        }
        // 离线后备（以及新增之后）：按 id 在本地去重
        val exists = SharedStore.users.any { it.id == user.id }
        if (!exists) SharedStore.users.add(user)
        SharedStore.saveUsers()
        return null
    }


    /** 从云端 + local SharedStore 中删除允许的用户。超级管理员无法删除（返回 false）。 */
    suspend fun removeAllowedUser(userId: String): Boolean {
        // Only users present in the local cache can be removed. An unknown id returns false
        // without contacting the server.
        val target = SharedStore.users.firstOrNull { it.id == userId } ?: return false
        if (UserSession.isSuperAdmin(target.name)) return false

        // 仅在我们成功删除服务器上的行时删除本地缓存行
        // （或我们完全离线——然后遵循本地存储）。
        var cloudOk = true
        if (isOnline()) {
            // Appending Unit makes the block's result non-null whenever the call returns, so
            // success depends only on no exception being thrown.
            cloudOk = cloud { api.deleteUser("eq.$userId"); Unit } != null
            if (!cloudOk) AppLog.e("MenuRepo", "deleteUser cloud failed for $userId (${target.name})")
        }
        // Online, a failed cloud delete keeps the local row. Offline, cloudOk stays true and only
        // the local row is removed.
        if (cloudOk || !isOnline()) {
            SharedStore.users.removeAll { it.id == userId }
            SharedStore.saveUsers()
            AppLog.i("MenuRepo", "removeAllowedUser: removed ${target.name} ($userId)")
        }
        return cloudOk
    }

    /** 清理云端用户：**按名称**去重（仅保留第一个），并删除不在本地名单 localNames 中的用户。跳过超级管理员。返回删除的数量。 */
    suspend fun cleanupCloudUsers(localNames: Set<String>): Int = withContext(Dispatchers.IO) {
        if (!isOnline()) return@withContext 0
        var deleted = 0
        try {
            val fetched = cloud { api.getUsers() } ?: return@withContext 0
            // Names are matched case-sensitively. The first cloud user with each name, in server
            // order, is kept. A stale name is also added to seen, so its later copies are counted
            // as duplicates.
            val seen = linkedSetOf<String>()
            for (c in fetched) {
                if (UserSession.isSuperAdmin(c.name)) continue
                when {
                    // With cloud names [A, A, B] and localNames {A}, the second A is deleted as a
                    // duplicate and B as stale, giving 2.
                    c.name in seen -> { cloud { api.deleteUser("eq.${c.id}") }; deleted++; AppLog.i("MenuRepo", "cleanup: deleted duplicate ${c.name} (${c.id})") }
                    c.name !in localNames -> { cloud { api.deleteUser("eq.${c.id}") }; deleted++; seen.add(c.name); AppLog.i("MenuRepo", "cleanup: deleted stale ${c.name} (${c.id})") }
                    else -> seen.add(c.name)
                }
            }
        } catch (e: Exception) { AppLog.e("MenuRepo", "cleanupCloudUsers failed: ${e.message}", e) }
        // The count includes every delete request sent, whether or not the server accepted it.
        deleted
    }
}
