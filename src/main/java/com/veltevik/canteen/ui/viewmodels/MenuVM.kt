/*
 * Backs the canteen menu screen, keeping every known menu in _allMenus keyed by date and deriving
 * from it the breakfast and lunch lists for the selected date, per-dish like and dislike totals,
 * and takeout booking state. loadAll first shows menus from memory or SharedStore, then pulls the
 * full cloud range only when today has no cached menus. Selecting a date shows its cached menus at
 * once and calls refreshDate when the cache is missing or older than a per-date age. refreshDate
 * writes fresh results to memory and SharedStore and prunes pendingDeleteIds, which hides those
 * ids everywhere menus are shown. Takeout flags are recomputed from the clock in tz and from
 * whether today has menus, and a polling loop keeps the takeout count current.
 */
package com.veltevik.canteen.ui.viewmodels

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veltevik.canteen.data.model.CanteenNotification
import com.veltevik.canteen.data.model.Menu
import com.veltevik.canteen.data.model.TakeoutOrder
import com.veltevik.canteen.data.model.UserInteraction
import com.veltevik.canteen.data.repository.HolidayRepo
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.data.repository.SharedStore
import com.veltevik.canteen.util.AppLog
import com.veltevik.canteen.util.DateUtils
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MenuVM : ViewModel() {
    /**
     * Created lazily on first use and exposed publicly; getRepoForNotif hands out this same
     * instance.
     */
    val repo: MenuRepo by lazy { MenuRepo() }
    private val holiday: HolidayRepo by lazy { HolidayRepo() }
    /**
     * Every LocalTime and LocalDate read in this class uses this zone, so the takeout windows and
     * day offsets are measured against one fixed local clock.
     */
    private val tz = ZoneId.of("Asia/Shanghai")

    /** 待滚动到的日期，读取后即清空 */
    var pendingScrollDate: String? = null
        get() {
            // The getter hands back the stored date and clears it, so only the first read after
            // goToToday sees it and any later read gets null.
            val d = field
            field = null
            return d
        }
        private set
    /**
     * Internal rather than private, so code elsewhere in the module can bump it as well as read
     * it.
     */
    internal val _menuVersion = MutableStateFlow(0L)   // 菜单数据版本号，刷新后递增
    val menuVersion: StateFlow<Long> = _menuVersion.asStateFlow()
    /**
     * A counter rather than the date, because StateFlow drops equal values: incrementing it wakes
     * collectors even when the same date is requested twice.
     */
    private val _scrollSignal = MutableStateFlow(0L)
    val scrollSignal: StateFlow<Long> = _scrollSignal.asStateFlow()

    // ── Menu cache with pending deletions overlay ──
    internal val pendingDeleteIds = mutableMapOf<String, String>()   // 待删菜单 id → 其日期
    /**
     * Ids in pendingDeleteIds stay in this map but are filtered out wherever menus are shown,
     * until refreshDate gets a cloud response for their date without them.
     */
    internal val _allMenus = MutableStateFlow<Map<String, List<Menu>>>(emptyMap())

    private val _categories = MutableStateFlow<List<String>>(emptyList())

    /**
     * A date counts as a workday if the holiday data says so or if menus are cached for it, so a
     * date with published menus is treated as a workday even when the holiday data marks it as
     * off.
     */
    fun isDateWorkday(date: String): Boolean =
        holiday.isWorkday(date) || !_allMenus.value[date].isNullOrEmpty()

    /**
     * Trims the name first and re-reads the category list only when the repo reports success, so a
     * failed add leaves the flow unchanged.
     */
    fun addCategory(name: String): Boolean {
        val ok = repo.addCategory(name.trim())
        if (ok) _categories.value = repo.getCategories()
        return ok
    }

    /**
     * Edits SharedStore.categories directly; an unknown name makes remove return false, so nothing
     * is saved or re-read.
     */
    fun deleteCategory(name: String) {
        if (SharedStore.categories.remove(name)) {
            SharedStore.saveCategories()
            _categories.value = repo.getCategories()
        }
    }

    private val _dates = MutableStateFlow<List<String>>(emptyList())
    val dates: StateFlow<List<String>> = _dates.asStateFlow()
    internal val _sel = MutableStateFlow(DateUtils.today())
    val sel: StateFlow<String> = _sel.asStateFlow()
    private val _bf = MutableStateFlow<List<Menu>>(emptyList())
    val bf: StateFlow<List<Menu>> = _bf.asStateFlow()
    private val _lunch = MutableStateFlow<List<Menu>>(emptyList())
    val lunch: StateFlow<List<Menu>> = _lunch.asStateFlow()
    private val _rest = MutableStateFlow(false)
    val rest: StateFlow<Boolean> = _rest.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()
    private val _msg = MutableStateFlow("一键全套外带（午餐）")
    val msg: StateFlow<String> = _msg.asStateFlow()
    private val _takeoutHint = MutableStateFlow<String?>(null)
    val takeoutHint: StateFlow<String?> = _takeoutHint.asStateFlow()
    private val _hasOrdered = MutableStateFlow(false)
    val hasOrdered: StateFlow<Boolean> = _hasOrdered.asStateFlow()
    private val _showTakeout = MutableStateFlow(true)
    val showTakeout: StateFlow<Boolean> = _showTakeout.asStateFlow()
    private val _takeoutDate = MutableStateFlow(DateUtils.today())
    val takeoutDate: StateFlow<String> = _takeoutDate.asStateFlow()
    private val _remark = MutableStateFlow("")
    val remark: StateFlow<String> = _remark.asStateFlow()
    val categories: StateFlow<List<String>> = _categories.asStateFlow()
    private val _count = MutableStateFlow(0)
    val takeoutCount: StateFlow<Int> = _count.asStateFlow()
    private val _ix = MutableStateFlow<Map<String, String>>(emptyMap())
    val ix: StateFlow<Map<String, String>> = _ix.asStateFlow()
    private val _dishLikeTotals = MutableStateFlow<Map<String, Int>>(emptyMap())
    val dishLikeTotals: StateFlow<Map<String, Int>> = _dishLikeTotals.asStateFlow()
    private val _dishDislikeTotals = MutableStateFlow<Map<String, Int>>(emptyMap())
    val dishDislikeTotals: StateFlow<Map<String, Int>> = _dishDislikeTotals.asStateFlow()
    internal val _snack = MutableStateFlow<String?>(null)          // 反馈提示
    val snack: StateFlow<String?> = _snack.asStateFlow()
    private val _excelProgress = MutableStateFlow(-1f)             // Excel导入进度，-1=非导入
    val excelProgress: StateFlow<Float> = _excelProgress.asStateFlow()
    private val datesCleared = mutableSetOf<String>()

    /** 日期列表是否已有数据 */
    private val hasCache: Boolean get() = _dates.value.isNotEmpty()

    /** 本地缓存中该日期是否已有菜单数据 */
    private fun hasMenu(date: String): Boolean = !_allMenus.value[date].isNullOrEmpty()

    /**
     * Walks forward from tomorrow to the first date with cached menus, checking at most 90 further
     * days. If none is found the loop stops at today plus 91 days (tries reaches 90) and returns
     * that date. Any exception falls back to today.
     */
    private fun nextWorkday(): String {
        return try {
            var d = LocalDate.now(tz).plusDays(1)
            var tries = 0
            while (!hasMenu(DateUtils.format(d)) && tries < 90) { d = d.plusDays(1); tries++ }
            DateUtils.format(d)
        } catch (_: Exception) { DateUtils.today() }
    }

    /**
     * Lists dates from yesterday backwards, newest first, at most 60 of them, and never earlier
     * than the fixed start date. If today is before that start, the list is empty. Callers sort
     * the merged list themselves.
     */
    private fun backWorkdays(): List<String> {
        val result = mutableListOf<String>()
        try {
            val start = LocalDate.of(2026, 5, 28)
            var d = LocalDate.now(tz).minusDays(1)
            var count = 0
            while (count < 60 && !d.isBefore(start)) { result.add(DateUtils.format(d)); count++; d = d.minusDays(1) }
        } catch (_: Exception) {}
        return result
    }

    /**
     * Always yields today plus the following seven days (8 entries) without consulting holidays.
     * The fallback keeps the list non-empty so a selection always exists.
     */
    private fun forwardWorkdays(): List<String> {
        val result = mutableListOf<String>()
        try {
            var d = LocalDate.now(tz)
            var count = 0
            while (count < 8) { result.add(DateUtils.format(d)); count++; d = d.plusDays(1) }
        } catch (_: Exception) {}
        if (result.isEmpty()) result.add(DateUtils.today())
        return result
    }

    /**
     * Categories load synchronously, while loadAll and the polling loop each launch on
     * viewModelScope and end when the ViewModel is cleared.
     */
    init {
        _categories.value = repo.getCategories()
        loadAll()
        startCountPolling()
    }

    // ── 外带人数轮询：今日有菜单且在 9:00-11:20 每 5 秒，否则每 30 秒 ──
    private fun startCountPolling(): Job {
        return viewModelScope.launch {
            while (true) {
                try {
                    val now = LocalTime.now(tz)
                    val todayStr = DateUtils.today()
                    val today = hasMenu(todayStr)
                    val takeoutStart = LocalTime.of(9, 0)
                    val takeoutEnd = LocalTime.of(11, 21)
                    if (today && !now.isBefore(takeoutStart) && now.isBefore(takeoutEnd)) {
                        // Inside this window activeTakeoutDate resolves to today, because today
                        // has menus and the time is before 11:21.
                        _count.value = repo.takeoutCount(activeTakeoutDate())
                        delay(5000)   // 餐别期间 5 秒
                    } else {
                        delay(30000)  // 非餐别期间 30 秒
                    }
                } catch (_: Exception) {
                    // Any failure, including a network error, backs off for the long interval
                    // before trying again.
                    delay(30000)
                }
            }
        }
    }

    /**
     * Runs in phases: holiday prefetch, instant display from local data, then a cloud sync only if
     * today is missing. _loading ends false on both paths.
     */
    fun loadAll() = viewModelScope.launch {
        val todayStr = DateUtils.today()

        // 阶段0：预加载节假日数据
        holiday.prefetch()

        // 阶段1：快速显示已有缓存
        // 优先内存缓存，其次 SharedStore
        val localMenus = _allMenus.value.ifEmpty {
            if (SharedStore.menus.isNotEmpty()) {
                val grouped = mutableMapOf<String, MutableList<Menu>>()
                for (m in SharedStore.menus) grouped.getOrPut(m.date) { mutableListOf() }.add(m)
                grouped
            } else emptyMap()
        }
        val hasLocal = localMenus.isNotEmpty()
        AppLog.i("MenuVM", "loadAll: memCache=${_allMenus.value.size} sharedStore=${SharedStore.menus.size} localMenus=${localMenus.size}")
        if (hasLocal) {
            _allMenus.value = localMenus
            val curSel = _sel.value
            // The date strip is the union of the forward window, the back window, every cached
            // date and the current selection, with duplicates removed and sorted as strings.
            _dates.value = (forwardWorkdays() + backWorkdays() + localMenus.keys + curSel).distinct().sorted()
            updateTakeoutState(curSel)
            showCachedForDate(curSel)
            _loading.value = false
        } else {
            // The spinner is raised only when there is nothing local to show, so a warm start
            // never flashes it.
            _loading.value = true
        }

        // 阶段2：仅今日缓存缺失时才调云端
        val todayCached = _allMenus.value[todayStr]?.isNotEmpty() == true
        // Only today's presence decides whether the cloud is contacted. Other stale dates are
        // refreshed one at a time later, when selectDate finds their cache too old.
        if (todayCached) {
            AppLog.i("MenuVM", "loadAll: today($todayStr) has cache, skip cloud")
        } else {
            AppLog.i("MenuVM", "loadAll: today($todayStr) no cache, fetch cloud range")
            syncCloudRange()
        }
        _loading.value = false
    }

    /**
     * 一次性拉取全量菜单+互动，在内存中统计赞/踩并写入缓存。
     */
    private suspend fun syncCloudRange() {
        val todayStr = DateUtils.today()
        try {
            // 1. 全量拉取菜单 + 全量拉取互动
            val allMenus = repo.getAllMenus()
            val allIx = repo.allInteractions()
            // Reached only when both fetches succeed; an exception from either skips markSynced
            // and goes to the catch.
            repo.markSynced()

            // 2. 内存中按菜名统计赞/踩
            val dishNames = allMenus.associate { it.id to it.dish_name.trim() }
            val likeTotals = mutableMapOf<String, Int>()
            val dislikeTotals = mutableMapOf<String, Int>()
            allIx.forEach { ix ->
                val name = dishNames[ix.dish_id] ?: return@forEach
                // Any interaction_type other than "like" is counted as a dislike here, whereas
                // refreshDate counts only the literal "dislike".
                if (ix.interaction_type == "like") {
                    likeTotals[name] = (likeTotals[name] ?: 0) + 1
                } else {
                    dislikeTotals[name] = (dislikeTotals[name] ?: 0) + 1
                }
            }
            _dishLikeTotals.value = likeTotals
            _dishDislikeTotals.value = dislikeTotals

            // 3. 为每个菜单填充计数
            val byDate = allMenus.map { m ->
                val n = m.dish_name.trim()
                m.copy(
                    likes_count = likeTotals[n] ?: 0,
                    dislikes_count = dislikeTotals[n] ?: 0
                )
            }.groupBy { it.date }

            // Replaces the whole map, so any date absent from the cloud response disappears from
            // memory.
            _allMenus.value = byDate

            // 4. 写入 SharedStore 缓存 + 过期清理
            byDate.forEach { (d, ml) -> SharedStore.saveMenuDate(d, ml) }
            // Each date gets its own SharedStore entry, and the live key set is passed on so
            // cached dates not in this response can be cleaned.
            SharedStore.cleanStaleDateCaches(byDate.keys)

            // 5. 更新 dates + 选中日期 + 外带状态
            val curSel = _sel.value
            _dates.value = (forwardWorkdays() + backWorkdays() + byDate.keys + curSel).distinct().sorted()
            updateTakeoutState(curSel)
            showCachedForDate(curSel)
        } catch (_: Exception) {
            // 云端失败，缓存可能已在阶段1显示
            if (!hasCache) {
                _dates.value = (forwardWorkdays() + backWorkdays()).sorted()
                _sel.value = todayStr
                _rest.value = !holiday.isWorkday(todayStr)
            }
        }
    }

    /** 强制从云端重新拉取全部菜单+互动 */
    fun forceLoadFromCloud() = viewModelScope.launch {
        try {
            val allMenus = repo.forceGetAllMenus()
            val allIx = repo.refreshInteractions()
            repo.markSynced()

            val dishNames = allMenus.associate { it.id to it.dish_name.trim() }
            val likeTotals = mutableMapOf<String, Int>()
            val dislikeTotals = mutableMapOf<String, Int>()
            allIx.forEach { ix ->
                val name = dishNames[ix.dish_id] ?: return@forEach
                if (ix.interaction_type == "like") likeTotals[name] = (likeTotals[name] ?: 0) + 1
                else dislikeTotals[name] = (dislikeTotals[name] ?: 0) + 1
            }
            _dishLikeTotals.value = likeTotals
            _dishDislikeTotals.value = dislikeTotals

            val byDate = allMenus.map { m ->
                val n = m.dish_name.trim()
                m.copy(likes_count = likeTotals[n] ?: 0, dislikes_count = dislikeTotals[n] ?: 0)
            }.groupBy { it.date }

            _allMenus.value = byDate
            byDate.forEach { (d, ml) -> SharedStore.saveMenuDate(d, ml) }
            SharedStore.cleanStaleDateCaches(byDate.keys)

            val curSel = _sel.value
            _dates.value = (forwardWorkdays() + backWorkdays() + byDate.keys + curSel).distinct().sorted()
            updateTakeoutState(curSel)
            showCachedForDate(curSel)
            // Incrementing the version tells observers the whole menu map was rebuilt.
            _menuVersion.value += 1
            AppLog.i("MenuVM", "forceLoadFromCloud: synced ${allMenus.size} menus from cloud, ${byDate.keys.size} dates")
        } catch (e: Exception) {
            AppLog.e("MenuVM", "forceLoadFromCloud failed", e)
        }
        _loading.value = false
    }

    // ── Navigation ──
    fun goToToday() {
        val today = DateUtils.today()
        selectDate(today)
        _menuVersion.value += 1
        pendingScrollDate = today
        _scrollSignal.value += 1
        viewModelScope.launch { try { refreshDate(today) } catch (_: Exception) {} }
    }

    /** 刷新当前选中日期的计数/互动 */
    fun refreshCurrentDate() = viewModelScope.launch {
        try { refreshDate(_sel.value) } catch (_: Exception) {}
        _menuVersion.value += 1
    }

    /**
     * If the selection is not in dates, indexOf gives -1: selectPrev then does nothing, while
     * selectNext picks the first date because -1 < size - 1.
     */
    fun selectPrev() { val idx = _dates.value.indexOf(_sel.value); if (idx > 0) selectDate(_dates.value[idx - 1]) }
    fun selectNext() { val idx = _dates.value.indexOf(_sel.value); if (idx < _dates.value.size - 1) selectDate(_dates.value[idx + 1]) }

    /**
     * Updates the selection, rest flag, takeout state and cached lists synchronously, then
     * contacts the cloud only when the cache is missing or too old.
     */
    fun selectDate(date: String) {
        _sel.value = date; _rest.value = !holiday.isWorkday(date)
        updateTakeoutState(date)
        showCachedForDate(date)
        // 检查该日期的缓存是否新鲜，新鲜则跳过云端请求
        val hasCache = _allMenus.value[date]?.isNotEmpty() == true
        // An empty list counts as no cache, so a date with no menus is always refetched.
        val cacheFresh = hasCache && SharedStore.isDateCacheFresh(date, cacheMaxAgeFor(date))
        if (cacheFresh) return
        viewModelScope.launch { refreshDate(date) }
    }

    /** 根据日期距离今天的远近决定缓存最大可信年龄（毫秒） */
    private fun cacheMaxAgeFor(date: String): Long {
        val today = DateUtils.today()
        return when {
            date < today  -> 4 * 3600_000L      // 历史日期：4h
            date > today  -> 30 * 60_000L        // 未来日期：30min
            else          -> 5 * 60_000L         // 今天：5min
        }
    }

    /**
     * Returns an empty list for unknown dates and hides ids in pendingDeleteIds.
     */
    fun currentMenusForDate(date: String): List<Menu> {
        return (_allMenus.value[date] ?: emptyList()).filter { it.id !in pendingDeleteIds }
    }

    /** 选择日期并直接从云端刷新（不检查缓存新鲜度） */
    private fun selectDateInternal(date: String) {
        _sel.value = date; _rest.value = !holiday.isWorkday(date)
        updateTakeoutState(date); showCachedForDate(date)
        viewModelScope.launch { refreshDate(date) }
    }

    /**
     * Splits by meal_type ignoring case; menus with any other meal_type appear in neither list.
     */
    internal fun showCachedForDate(date: String) {
        val cached = _allMenus.value[date]?.filter { it.id !in pendingDeleteIds }
        if (cached != null && cached.isNotEmpty()) {
            _bf.value = cached.filter { it.meal_type.equals("breakfast", true) }
            _lunch.value = cached.filter { it.meal_type.equals("lunch", true) }
        } else {
            _bf.value = emptyList(); _lunch.value = emptyList()
        }
    }

    /**
     * Today's takeout is open only if today has menus and it is before 11:21; otherwise orders
     * target the next date with cached menus. For example, at 11:30 on a day with menus the result
     * is the next such date.
     */
    private fun activeTakeoutDate(): String {
        return try {
            val now = LocalTime.now(tz)
            val today = DateUtils.today()
            val takeoutEnd = LocalTime.of(11, 21)
            if (hasMenu(today) && now.isBefore(takeoutEnd)) today
            else nextWorkday()
        } catch (_: Exception) { DateUtils.today() }
    }

    /**
     * Blocked from 11:21 inclusive to 12:31 exclusive, and only on days when today has menus. Any
     * exception counts as not blocked.
     */
    private fun isTakeoutBlocked(): Boolean {
        return try {
            val today = DateUtils.today()
            if (!hasMenu(today)) return false
            val now = LocalTime.now(tz)
            val start = LocalTime.of(11, 21)
            val end = LocalTime.of(12, 31)
            !now.isBefore(start) && now.isBefore(end)
        } catch (_: Exception) { false }
    }

    /**
     * The blocked window wins and locks the form for today. Otherwise the form is unlocked only
     * when the viewed date equals the active takeout date. For example, at 10:00 on a day with
     * menus, viewing tomorrow gives tDate = today, so tomorrow is locked.
     */
    private fun updateTakeoutState(date: String) {
        val tDate = activeTakeoutDate()
        val blocked = isTakeoutBlocked()
        if (blocked) {
            _takeoutDate.value = DateUtils.today()
            _showTakeout.value = true; _hasOrdered.value = false
            _locked.value = true; _msg.value = "超出时间不可外带"
            _takeoutHint.value = "11:21-12:30不可预约"
            _remark.value = ""
            return
        }
        _takeoutDate.value = tDate; _showTakeout.value = true
        if (date == tDate) {
            _locked.value = false; _takeoutHint.value = null; _msg.value = "一键全套外带（午餐）"
            // 检查用户是否已预约 / 已取餐（picked_up）
            viewModelScope.launch {
                try {
                    val existing = repo.getUserTakeout(UserSession.getCurrentUserId(), tDate)
                    if (existing != null && existing.picked_up) {
                        _hasOrdered.value = false; _locked.value = true
                        _msg.value = "已打包带走"; _remark.value = ""
                        return@launch
                    }
                    _hasOrdered.value = existing != null
                    _locked.value = false
                    if (existing != null) { _msg.value = "已预约外带"; _remark.value = existing.remark }
                    else { _msg.value = "一键全套外带（午餐）"; _remark.value = "" }
                } catch (_: Exception) {}
            }
            viewModelScope.launch {
                try { _count.value = repo.takeoutCount(tDate) } catch (_: Exception) {}
            }
        } else {
            _hasOrdered.value = false; _locked.value = true
            _takeoutHint.value = null
            _msg.value = "超出时间不可预约外带"; _remark.value = ""
        }
    }

    /**
     * Fetches the date's menus and then one interaction list per dish. A dish whose interaction
     * call fails gets zero counts. Counts here are per dish id, so they overwrite the name-merged
     * totals set by syncCloudRange for this date.
     */
    internal suspend fun refreshDate(date: String) {
        try {
            val menus = repo.menusByDate(date)
            val menusWithCounts = menus.map { m ->
                val ixs = try { repo.interactions(m.id) } catch (_: Exception) { emptyList() }
                val likes = ixs.count { it.interaction_type == "like" }
                val dislikes = ixs.count { it.interaction_type == "dislike" }
                val userIx = ixs.find { it.user_id == UserSession.getCurrentUserId() }
                // 更新当前用户对该菜的互动状态
                val newIxMap = _ix.value.toMutableMap()
                if (userIx != null) newIxMap[m.id] = userIx.interaction_type
                else newIxMap.remove(m.id)
                _ix.value = newIxMap
                m.copy(likes_count = likes, dislikes_count = dislikes)
            }
            // The selection may have changed while loading. Lists are only replaced if this date
            // is still selected, but the cache is updated either way.
            // Pending deletions stay hidden, as everywhere menus are shown.
            if (_sel.value == date) {
                _bf.value = menusWithCounts.filter { it.id !in pendingDeleteIds && it.meal_type.equals("breakfast", true) }
                _lunch.value = menusWithCounts.filter { it.id !in pendingDeleteIds && it.meal_type.equals("lunch", true) }
            }
            // Written whether or not the date is still selected, so a later selectDate finds these
            // results in the cache.
            val newMap = _allMenus.value.toMutableMap(); newMap[date] = menusWithCounts
            _allMenus.value = newMap
            // A date refreshed from outside the current window is added to the strip and the strip
            // is re-sorted.
            if (date !in _dates.value) _dates.value = (_dates.value + date).sorted()
            // 同步到 SharedStore，供内存缓存为空时回退使用
            // 先移除该日期中云端已不存在的旧菜单
            SharedStore.menus.removeAll { it.date == date && menusWithCounts.none { m -> m.id == it.id } }
            menusWithCounts.forEach { m ->
                val idx = SharedStore.menus.indexOfFirst { it.id == m.id }
                if (idx >= 0) SharedStore.menus[idx] = m else SharedStore.menus.add(m)
            }
            SharedStore.saveMenus()
            SharedStore.saveMenuDate(date, menusWithCounts)

            // 新鲜数据已确认，pendingDeleteIds 中属于该日期且不在本次云响应中的条目 → 已被删除，移出
            val freshIds = menusWithCounts.map { it.id }.toSet()
            // Only deletions recorded for this date can be confirmed, since only this date's ids
            // are known fresh.
            pendingDeleteIds.entries.removeAll { (id, d) -> d == date && id !in freshIds }
        } catch (_: Exception) {
            // On failure the visible lists are cleared only when the date has no cache entry at
            // all, so cached menus stay on screen.
            if (_sel.value == date) {
                val cached = _allMenus.value[date]
                if (cached == null) { _bf.value = emptyList(); _lunch.value = emptyList() }
            }
        }
    }

    // ── Menu actions with optimistic UI ──
    fun like(m: Menu) = act(m, "like")
    fun dislike(m: Menu) = act(m, "dislike")

    /**
     * Tapping the active reaction again removes it; otherwise it sets or switches to the new one.
     * The server call goes first, so if it throws nothing local changes and only the snack shows.
     * For example, switching from like to dislike gives likeDelta -1 and hateDelta +1. All counts
     * are floored at zero.
     */
    private fun act(m: Menu, type: String) {
        viewModelScope.launch {
            try {
                val old = _ix.value[m.id]
                val newType = if (old == type) null else type

                // 1. 先发送请求
                if (newType == null) repo.removeInteraction(m.id, UserSession.getCurrentUserId())
                else repo.submitInteraction(UserInteraction(dish_id = m.id, user_id = UserSession.getCurrentUserId(), interaction_type = newType))

                // 2. 计算本地计数增量
                val likeDelta = when { newType == "like" && old != "like" -> 1; old == "like" && newType != "like" -> -1; else -> 0 }
                val hateDelta = when { newType == "dislike" && old != "dislike" -> 1; old == "dislike" && newType != "dislike" -> -1; else -> 0 }

                // 3. 更新内存缓存
                val updated = m.copy(likes_count = (m.likes_count + likeDelta).coerceAtLeast(0), dislikes_count = (m.dislikes_count + hateDelta).coerceAtLeast(0))
                updateMenuInLists(updated)

                // 3.5 更新全站菜名统计（跨日合并）
                val dn = m.dish_name.trim()
                val lt = _dishLikeTotals.value.toMutableMap()
                val dt = _dishDislikeTotals.value.toMutableMap()
                lt[dn] = ((lt[dn] ?: 0) + likeDelta).coerceAtLeast(0)
                dt[dn] = ((dt[dn] ?: 0) + hateDelta).coerceAtLeast(0)
                _dishLikeTotals.value = lt
                _dishDislikeTotals.value = dt

                // 4. 更新用户互动状态
                _ix.value = _ix.value.toMutableMap().also { map ->
                    if (newType == null) map.remove(m.id) else map[m.id] = newType
                }
            } catch (e: Exception) {
                // 操作失败，前端缓存保持当前状态（不回滚）
                _snack.value = "操作失败"
                AppLog.e("MenuVM", "like/dislike failed", e)
            }
        }
    }

    /**
     * Replaces the menu by id in both meal lists and in every date of the cache, so a dish
     * appearing on several dates is updated everywhere.
     */
    private fun updateMenuInLists(updated: Menu) {
        _bf.value = _bf.value.map { if (it.id == updated.id) updated else it }
        _lunch.value = _lunch.value.map { if (it.id == updated.id) updated else it }
        _allMenus.value = _allMenus.value.mapValues { (_, list) -> list.map { if (it.id == updated.id) updated else it } }
    }

    /**
     * The deletion runs in DeleteMenuJob, which is handed this ViewModel.
     */
    fun deleteMenu(id: String) = viewModelScope.launch { DeleteMenuJob(this@MenuVM, id).run() }

    // ── Takeout ──
    fun submitTakeout() {
        // Does nothing while locked or already booked. Date and remark are read before launching,
        // so later edits do not change the submitted order.
        if (_locked.value || _hasOrdered.value) return
        val d = _takeoutDate.value
        val r = _remark.value.trim()
        AppLog.i("MenuVM", "submitTakeout date=$d user=${UserSession.getCurrentUserId()} remark=$r")
        viewModelScope.launch {
            try {
                val o = TakeoutOrder(
                    user_id = UserSession.getCurrentUserId(),
                    date = d,
                    created_at = Instant.now().toString(),
                    remark = r
                )
                val ok = repo.submitTakeout(o)
                if (ok) {
                    _hasOrdered.value = true
                    _msg.value = "已预约外带"
                    _snack.value = "预约成功！"
                    try { _count.value = repo.takeoutCount(d) } catch (_: Exception) {}
                    AppLog.i("MenuVM", "submitTakeout OK, count=${_count.value}")
                } else {
                    _snack.value = "预约失败"
                    AppLog.e("MenuVM", "submitTakeout returned false")
                }
            } catch (e: Exception) {
                _snack.value = "预约失败"
                AppLog.e("MenuVM", "submitTakeout failed", e)
            }
        }
    }

    /**
     * Has no lock check. On success the takeout state is recomputed for the selected date, which
     * also relaunches the booking lookup.
     */
    fun cancelTakeout() {
        val d = _takeoutDate.value
        AppLog.i("MenuVM", "cancelTakeout date=$d user=${UserSession.getCurrentUserId()}")
        viewModelScope.launch {
            try {
                val ok = repo.cancelTakeout(UserSession.getCurrentUserId(), d)
                if (ok) {
                    _hasOrdered.value = false; _remark.value = ""
                    updateTakeoutState(_sel.value)
                    try { _count.value = repo.takeoutCount(d) } catch (_: Exception) {}
                    _snack.value = "已撤销外带"
                    AppLog.i("MenuVM", "cancelTakeout OK, count=${_count.value}")
                } else {
                    _snack.value = "撤销失败"
                    AppLog.e("MenuVM", "cancelTakeout returned false")
                }
            } catch (e: Exception) {
                _snack.value = "撤销失败"
                AppLog.e("MenuVM", "cancelTakeout failed", e)
            }
        }
    }

    /**
     * Forwards to the overload that takes the dates first, with the arguments reordered.
     */
    fun publishMenu(name: String, mealType: String, dates: Set<String>, category: String = "") =
        publishMenu(dates, mealType, name, category)

    /** 批量发布菜品到多个日期 */
    fun publishMenus(names: List<String>, mealType: String, dates: Set<String>, category: String = "") =
        publishMenus(names, dates, mealType, category)

    /**
     * Excel 批量导入：将解析结果同步到云端 + 本地缓存。
     * 逐条插入，每条完成后更新进度，完成后广播通知。
     */
    fun publishFromExcel(uri: Uri, context: Context) =
        viewModelScope.launch {
            try {
                _excelProgress.value = 0f
                _snack.value = "正在解析Excel..."

                // Phase 1: 在 IO 线程解析 Excel
                val rows = withContext(Dispatchers.IO) {
                    ReadExcelRows(context, uri).run()
                }
                if (rows.isEmpty()) {
                    _snack.value = "Excel中没有有效数据"
                    _excelProgress.value = -1f; return@launch
                }

                AppLog.i("Excel", "Parsed ${rows.size} rows, ${rows.map { it.date }.distinct().size} dates")
                _excelProgress.value = 0.01f
                _snack.value = "正在清除云端旧菜谱..."

                // Phase 1.5: 清空涉及的云端日期旧菜（防止残留）
                datesCleared.clear()
                val dates = rows.map { it.date }.distinct()
                dates.forEachIndexed { di, d ->
                    AppLog.i("Excel", "Clearing old menus for date=$d")
                    // A failed clear is ignored and the import continues, so old dishes may remain
                    // on that date.
                    try { repo.removeMenusByDate(d) } catch (_: Exception) {}
                    _excelProgress.value = 0.01f + (di + 1) * 0.04f / dates.size
                }

                _snack.value = "正在同步到云端..."

                // Phase 2: 逐条插入云端
                var okCount = 0; var failCount = 0
                // Inserts run group by group in the order each (date, meal, category) first
                // appears, while rowIdx counts across all groups so progress reaches 0.90 exactly
                // on the last row.
                val grouped = rows.groupBy { Triple(it.date, it.meal, it.cat) }
                var rowIdx = 0
                for ((key, v) in grouped) {
                    val (d, mt, cat) = key
                    for (item in v) {
                        val ok = repo.insertMenu(Menu(date = d, meal_type = mt, dish_name = item.dish, category = cat, updated_by_admin_id = UserSession.getCurrentUserId()))
                        if (ok) okCount++ else failCount++
                        rowIdx++
                        _excelProgress.value = 0.05f + rowIdx * 0.85f / rows.size
                    }
                }

                _excelProgress.value = 0.90f
                _snack.value = "正在保存本地缓存..."

                // Phase 3: 更新本地缓存
                val refreshed = SharedStore.menus.groupBy { it.date }
                _allMenus.value = refreshed
                // 为涉及的每个日期单独保存本地缓存
                for (d in dates) {
                    val dayMenus = SharedStore.menus.filter { it.date == d }
                    SharedStore.saveMenuDate(d, dayMenus)
                }
                SharedStore.saveMenus()
                // 如果当前选中的日期在导入范围内，立即刷新
                val curSel = _sel.value
                if (dates.contains(curSel)) showCachedForDate(curSel)

                // Unlike the other rebuilds, the current selection is not merged in here.
                val allDates = (forwardWorkdays() + backWorkdays() + refreshed.keys).distinct().sorted()
                _dates.value = allDates

                // Phase 4: 广播通知
                if (okCount > 0) {
                    val notif = CanteenNotification(
                        id = "n-${System.currentTimeMillis()}-${(1000..9999).random()}",
                        title = "菜单批量更新",
                        content = "Excel导入: ${dates.size}天共${okCount}道菜品",
                        type = "menu",
                        created_at = Instant.now().toString(),
                        sender_admin_id = UserSession.getCurrentUserId()
                    )
                    try { repo.insertNotification(notif) } catch (_: Exception) {}
                }

                _excelProgress.value = -1f
                _snack.value = "云端同步完成：$okCount 道菜品" + if (failCount > 0) "，$failCount 道失败" else ""
                AppLog.i("Excel", "Publish complete: $okCount ok, $failCount fail, ${dates.size} dates")
            } catch (e: Exception) {
                // Any parse or sync exception resets progress and shows at most the first 60
                // characters of its message.
                _excelProgress.value = -1f
                _snack.value = "Excel解析失败: ${e.message?.take(60)}"
                AppLog.e("MenuVM", "publishFromExcel failed", e)
            }
        }

    /** Excel 解析中间数据 */
    internal data class ExcelRow(val date: String, val meal: String, val cat: String, val dish: String)

    /**
     * Fire-and-forget: a failure leaves the previous count in place.
     */
    fun refreshCount() = viewModelScope.launch {
        try { _count.value = repo.takeoutCount(activeTakeoutDate()) } catch (_: Exception) {}
    }

    /** 单次查询当前外带日期的外带人数 */
    suspend fun takeoutCountNow(): Int {
        return try { repo.takeoutCount(activeTakeoutDate()) } catch (_: Exception) { 0 }
    }

    /** 管理员降级为员工 */
    suspend fun demoteAdmin(userId: String) {
        _snack.value = if (repo.demoteAdmin(userId)) "已降级为员工" else "降级失败，请检查网络"
    }

    fun setRemark(r: String) { _remark.value = r }
    fun showSnack(msg: String) { _snack.value = msg }
    fun clearSnack() { _snack.value = null }
    /**
     * Returns the same lazily created repo this ViewModel uses.
     */
    fun getRepoForNotif() = repo
}
