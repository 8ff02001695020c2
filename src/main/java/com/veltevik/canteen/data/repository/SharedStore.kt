/*
 * Keeps canteen data in a singleton whose mutable lists are filled from JSON files on first access
 * and written back only when a save method is called. Initialization runs in textual order: the
 * version check may delete the menus and dynamics files, then the lists load, then a summary is
 * logged. Sync timestamps and per-date menu files sit beside the list files. Read helpers fall
 * back to defaults, zero or null on I/O or parse errors. A shared flow carries notifications to
 * collectors without replay.
 */
package com.veltevik.canteen.data.repository

import android.util.Log
import com.veltevik.canteen.AppContext
import com.veltevik.canteen.data.model.CanteenNotification
import com.veltevik.canteen.data.model.Dynamic
import com.veltevik.canteen.data.model.Menu
import com.veltevik.canteen.data.model.TakeoutOrder
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.model.UserInteraction
import com.veltevik.canteen.util.AppLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * File-backed store for canteen data, kept in memory and persisted as JSON.
 */
object SharedStore {
    /**
     * Only menus.json and dynamics.json are wiped when this exceeds the stored version; users,
     * categories, interactions and per-date menu files survive.
     */
    private const val CACHE_VERSION = 3  // bump to clear old caches

    // ── Event Bus ─────────────────────────────────────────
    val notif = MutableSharedFlow<CanteenNotification>(
        replay = 0,
        extraBufferCapacity = 64
    )

    /**
     * No load or save in this object touches takeout or notifs, so they start empty in each
     * process.
     */
    val takeout = mutableListOf<TakeoutOrder>()
    val interactions = mutableListOf<UserInteraction>()
    val notifs = mutableListOf<CanteenNotification>()

    /**
     * ignoreUnknownKeys lets files carrying extra fields still decode; encodeDefaults writes
     * default-valued properties too.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = true }

    /**
     * Kotlin runs object initializers in textual order, so this version check deletes stale menus
     * and dynamics files before the loads below read them. A missing or unparseable version
     * file counts as 0, which forces one wipe on first run.
     */
    init {
        // Clear old caches if version changed
        val verFile = file("cache_version.txt")
        val oldVer = try {
            verFile?.readText()?.trim()?.toIntOrNull() ?: 0
        } catch (_: Exception) { 0 }
        if (oldVer < CACHE_VERSION) {
            try { file("menus.json")?.delete() } catch (_: Exception) {}
            try { file("dynamics.json")?.delete() } catch (_: Exception) {}
            // Save new version so we don't wipe again
            try { verFile?.writeText(CACHE_VERSION.toString()) } catch (_: Exception) {}
        }
    }

    val menus = loadList<Menu>("menus.json")
    val dynamics = loadList<Dynamic>("dynamics.json")

    /**
     * interactions is declared as an empty list above, so it is filled here in place, keeping the
     * same list instance.
     */
    init {
        interactions.clear()
        interactions.addAll(loadList<UserInteraction>("interactions.json"))
    }

    /**
     * The defaults apply only when the file is missing, blank or unreadable, or the context is not
     * ready; they reach disk only on a later save.
     */
    val users = loadList("users.json", defaultUsers())
    val categories = loadList("categories.json", defaultCategories())

    init {
        val menuFile = file("menus.json")
        Log.i("SharedStore", "Init: menus=${menus.size} dynamics=${dynamics.size} " +
            "users=${users.size} path=${menuFile?.absolutePath ?: "null"}")
    }

    private fun defaultUsers() = listOf(
        User("super-001", "demo_admin", "00000000000", "admin"),
        User("super-002", "示例管理员", "", "admin")
    )
    private fun defaultCategories() = listOf(
        "菜品类", "主食风味", "奶汤浆粥", "蒸煮烤类", "小菜类", "热菜",
        "主食/小吃", "汤羹/水果"
    )

    /**
     * For example, "menus.json" maps to canteen_menus.json. The app's external files directory is
     * used when available, otherwise internal filesDir. Null before AppContext is set makes loads
     * return defaults and saves log and return.
     */
    private fun file(name: String): File? {
        val ctx = AppContext.instance ?: return null
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return File(dir, "canteen_$name")
    }

    /**
     * A missing or unparseable file gives 0, which makes isCacheFresh see a huge age and report
     * stale.
     */
    fun getLastSyncTime(): Long = try {
        val f = file("sync_time.txt")
        f?.readText()?.trim()?.toLongOrNull() ?: 0L
    } catch (_: Exception) { 0L }
    fun saveSyncTime() {
        val ts = System.currentTimeMillis()
        try { file("sync_time.txt")?.writeText(ts.toString()) } catch (_: Exception) {}
        val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date(ts))
        AppLog.i("Cache", "SAVE sync_time.txt = $ts ($time)")
    }

    fun getDynamicsSyncTime(): Long {
        val ts = try {
            val f = file("dynamics_sync.txt")
            f?.readText()?.trim()?.toLongOrNull() ?: 0L
        } catch (_: Exception) { 0L }
        AppLog.i("Cache", "READ dynamics_sync.txt = $ts")
        return ts
    }

    fun saveDynamicsSyncTime() {
        val ts = System.currentTimeMillis()
        try { file("dynamics_sync.txt")?.writeText(ts.toString()) } catch (_: Exception) {}
        val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date(ts))
        AppLog.i("Cache", "SAVE dynamics_sync.txt = $ts ($time)")
    }

    /**
     * Example: last sync at t and now t+25000 gives 25000 < 30000, so fresh; with empty menus the
     * answer is false regardless of time.
     */
    fun isCacheFresh(): Boolean {
        if (menus.isEmpty()) return false
        return (System.currentTimeMillis() - getLastSyncTime()) < 30_000L  // 30 seconds
    }

    fun saveCategories() = saveList("categories.json", categories.toList())

    /** Logs the current cache state. */
    fun warmUp() {
        AppLog.i("Cache", "warm-up: menus=${menus.size} dynamics=${dynamics.size} " +
            "users=${users.size} interactions=${interactions.size}")
    }

    /**
     * A missing or blank file yields a copy of the default; a decode failure logs a warning and
     * also yields the default. Every path returns a new mutable list.
     */
    private inline fun <reified T> loadList(f: String, default: List<T> = emptyList()): MutableList<T> = try {
        file(f)?.let { if (it.exists()) {
            val t = it.readText()
            if (t.isBlank()) default.toMutableList()
            else json.decodeFromString<List<T>>(t).toMutableList()
        } else default.toMutableList() } ?: default.toMutableList()
    } catch (e: Exception) { Log.w("Store", e.message, e); default.toMutableList() }

    /**
     * Callers pass toList() copies, so encoding iterates a snapshot rather than the live list;
     * writeText replaces the whole file.
     */
    private inline fun <reified T> saveList(f: String, data: List<T>) {
        try {
            val target = file(f)
            if (target == null) { Log.e("Store", "saveList: file($f) is null — AppContext not ready?"); return }
            val content = json.encodeToString<List<T>>(data)
            target.writeText(content)
            AppLog.i("Cache", "SAVE $f → ${target.absolutePath} | ${data.size} items | ${content.length} chars")
        } catch (e: Exception) { Log.e("Store", "saveList($f) failed", e); AppLog.e("Cache", "SAVE FAIL $f: ${e.message}", e) }
    }

    fun saveUsers() = saveList("users.json", users.toList())
    fun saveMenus() = saveList("menus.json", menus.toList())
    fun saveDynamics() = saveList("dynamics.json", dynamics.toList())
    fun saveInteractions() = saveList("interactions.json", interactions.toList())

    // ── Per-date menu cache ────────────────────────────────
    fun saveMenuDate(date: String, list: List<Menu>) {
        // The date goes verbatim into the file name; cleanStaleDateCaches only matches names with
        // four, two and two digits joined by dashes.
        saveList("menu_$date.json", list)
        AppLog.i("Cache", "SAVE per-date menu: date=$date items=${list.size}")
    }

    /** Delete per-date cache files that are NOT in the keepDates set. */
    fun cleanStaleDateCaches(keepDates: Set<String>) {
        try {
            // The menus.json path serves only to locate the directory; without a context the
            // method returns quietly.
            val ref = file("menus.json") ?: return
            val dir = ref.parentFile ?: return
            val pattern = Pattern.compile("canteen_menu_(\\d{4}-\\d{2}-\\d{2})\\.json")
            var deleted = 0
            dir.listFiles()?.forEach { f ->
                val m = pattern.matcher(f.name)
                if (m.matches()) {
                    val date = m.group(1)
                    // Files whose names do not match the pattern are never removed; the delete
                    // result is not checked, so the count includes failed deletions.
                    if (date != null && date !in keepDates) {
                        f.delete()
                        deleted++
                    }
                }
            }
            if (deleted > 0) AppLog.i("Cache", "CLEANUP: deleted $deleted stale per-date cache files")
        } catch (_: Exception) {}
    }

    /**
     * Null means no usable cache, distinct from an empty list decoded from a file holding an empty
     * JSON array.
     */
    fun loadMenuDate(date: String): List<Menu>? = try {
        val f = file("menu_$date.json")
        if (f != null && f.exists()) {
            val t = f.readText()
            if (t.isBlank()) null else json.decodeFromString<List<Menu>>(t)
        } else null
    } catch (_: Exception) { null }

    /** Check if a date's cache is fresh (modified no more than maxAgeMs ago). */
    fun isDateCacheFresh(date: String, maxAgeMs: Long = 4 * 60 * 60 * 1000L): Boolean {
        val f = file("menu_$date.json") ?: return false
        if (!f.exists()) return false
        // Uses the file's modification time, not the sync time files. The default age is 4 ×
        // 3,600,000 = 14,400,000 ms; the comparison is inclusive, so a file exactly that old still
        // counts as fresh.
        return (System.currentTimeMillis() - f.lastModified()) <= maxAgeMs
    }
}
