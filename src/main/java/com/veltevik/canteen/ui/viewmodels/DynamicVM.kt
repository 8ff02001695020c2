/*
 * Holds the state for a feed of dynamics. It loads the list with its like counts, tracks which
 * items the current user liked, and ranks the most-liked dishes. It also handles liking, pinning,
 * deleting, article previews and publishing. Each action launches in viewModelScope and writes a
 * private MutableStateFlow, which the UI reads through a read-only view. Failures become a message
 * in snack instead of a thrown error. The UI writes the draft fields text, images and cat,
 * fetchArticle fills the article flows, and publish reads them all.
 */
package com.veltevik.canteen.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veltevik.canteen.data.model.CanteenNotification
import com.veltevik.canteen.data.model.Dynamic
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.data.repository.SharedStore
import com.veltevik.canteen.data.repository.sortDynamics
import com.veltevik.canteen.util.AppLog
import com.veltevik.canteen.util.DateUtils
import com.veltevik.canteen.util.WechatArticle
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DynamicVM : ViewModel() {

    /**
     * Built lazily on first access, which happens inside the first load coroutine started by init.
     */
    private val repo by lazy { MenuRepo() }

    /**
     * Every action assigns a new list instead of changing the old one in place, so the StateFlow
     * emits each change.
     */
    private val _list = MutableStateFlow<List<Dynamic>>(emptyList())
    val list = _list.asStateFlow()

    /**
     * Set only when load has nothing to show yet, and cleared at the end of every load whether
     * fetching worked or not.
     */
    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    /**
     * Category given to the next published dynamic; publish leaves it as chosen.
     */
    val cat = MutableStateFlow("notice")
    /**
     * Normalised link attached to the draft; fetchArticle also compares against it to tell whether
     * its own result is still current.
     */
    val articleUrl = MutableStateFlow("")

    /**
     * Holds one message at a time, and each new message replaces the last. Null means nothing to
     * show; clearSnack puts it back to null after display.
     */
    private val _snack = MutableStateFlow<String?>(null)
    val snack = _snack.asStateFlow()

    // Dynamic IDs liked by the current user
    private val _likedIds = MutableStateFlow<Set<String>>(emptySet())
    val likedIds = _likedIds.asStateFlow()

    // Top dishes ranking (derived from dish likes)
    private val _topDishes = MutableStateFlow<List<Pair<String, Int>>>(emptyList())
    val topDishes = _topDishes.asStateFlow()

    init { load() }

    fun clearSnack() { _snack.value = null }
    fun showSnack(msg: String) { _snack.value = msg }
    fun refresh() { load() }

    /**
     * Shows whatever is available at once, then fetches up to three times. It replaces the feed
     * only when a non-empty result arrives, so a list already on screen is never blanked while
     * fetching.
     */
    private fun load() = viewModelScope.launch {
        // Show SharedStore data immediately while loading fresh data
        if (_list.value.isEmpty() && SharedStore.dynamics.isNotEmpty()) {
            _list.value = SharedStore.dynamics.sortedWith(
                compareByDescending<Dynamic> { it.pinned }.thenByDescending { it.created_at }
            )
            _loading.value = false
            AppLog.i("DynamicVM", "load: showing ${_list.value.size} cached dynamics")
        } else if (_list.value.isEmpty()) {
            // The spinner shows only when there is neither a current list nor a cache.
            _loading.value = true
            AppLog.i("DynamicVM", "load: no cache, sharedStore dynamics=${SharedStore.dynamics.size}")
        }

        var dynamics: List<Dynamic> = emptyList()
        // 获取动态（带重试，确保完整）
        for (i in 1..3) {
            try {
                val raw = repo.dynamics()
                if (raw.isEmpty()) {
                    AppLog.i("DynamicVM", "load attempt $i: empty, retrying...")
                    delay(2000L * i)
                    continue
                }
                // 动态点赞计数：直接从 interactions 计算
                val allIx = try { repo.refreshInteractions() } catch (_: Exception) { emptyList() }
                // Likes on dynamics share the interaction table with dish likes and are told apart
                // by the "d-" id prefix. If the interaction refresh fails, every item keeps its
                // stored count. Example: three like rows for d-7 make its likes_count 3.
                val dynLikes = allIx.filter { it.interaction_type == "like" && it.dish_id.startsWith("d-") }
                val likeCounts = dynLikes.groupBy { it.dish_id }.mapValues { it.value.size }
                // The counted total replaces likes_count only when at least one like exists for
                // that id. Otherwise the stored count stays.
                // Pinned first, then newest, as the cached list above and togglePin show it.
                dynamics = repo.sortDynamics(raw.map { d ->
                    d.copy(likes_count = likeCounts[d.id] ?: d.likes_count)
                })
                break
            } catch (_: Exception) {}
        }

        // After three failed or empty attempts the previous list stays and liked ids are not
        // reloaded, but top dishes are still recomputed below.
        if (dynamics.isNotEmpty()) {
            _list.value = dynamics
            AppLog.i("DynamicVM", "load COMPLETE: ${dynamics.size} dynamics displayed, from cache=${SharedStore.dynamics.size}")
            // 加载用户点赞状态
            try {
                val uid = UserSession.getCurrentUserId()
                // An empty user id skips the lookup and leaves the earlier liked ids in place.
                if (uid.isNotEmpty()) _likedIds.value = repo.getUserLikeStatus(uid)
            } catch (_: Exception) {}
        }
        computeTopDishes()  // Always compute top dishes
        _loading.value = false
    }

    /**
     * Counts likes per trimmed dish name and keeps the five highest. Interactions whose dish_id
     * matches no menu id are skipped. Two menus with the same trimmed name add to one entry. On
     * any error the previous ranking stays.
     */
    private suspend fun computeTopDishes() {
        try {
            val menus = repo.getAllMenus()
            val interactions = repo.allInteractions()
            AppLog.i("DynamicVM", "computeTopDishes: menus=${menus.size} interactions=${interactions.size}")
            val nameById = menus.associate { it.id to it.dish_name.trim() }
            val counts = mutableMapOf<String, Int>()
            interactions.forEach { ix ->
                val name = nameById[ix.dish_id] ?: return@forEach
                if (ix.interaction_type == "like") counts[name] = (counts[name] ?: 0) + 1
            }
            // Ties keep the order in which names were first counted, because the map keeps
            // insertion order and the sort is stable. Example: A=4, B=7, C=4 gives B, A, C.
            _topDishes.value = counts.entries
                .sortedByDescending { it.value }
                .take(5)
                .map { it.key to it.value }
            AppLog.i("DynamicVM", "computeTopDishes: result=${_topDishes.value.size} dishes")
        } catch (e: Exception) {
            AppLog.e("DynamicVM", "computeTopDishes failed: ${e.message}", e)
        }
    }

    /**
     * Flips the like locally first so the UI responds at once, then syncs with the server. A
     * returned count replaces the local one; a null keeps the local value.
     */
    fun toggleLike(dynamicId: String) = viewModelScope.launch {
        val alreadyLiked = _likedIds.value.contains(dynamicId)
        // Optimistic UI update
        if (alreadyLiked) {
            _likedIds.value = _likedIds.value - dynamicId
            _list.value = _list.value.map {
                // The floor at zero keeps a stale count from going negative.
                if (it.id == dynamicId) it.copy(likes_count = (it.likes_count - 1).coerceAtLeast(0)) else it
            }
        } else {
            _likedIds.value = _likedIds.value + dynamicId
            _list.value = _list.value.map {
                if (it.id == dynamicId) it.copy(likes_count = it.likes_count + 1) else it
            }
        }
        // Server sync
        try {
            val newCount = repo.toggleDynamicLike(dynamicId, UserSession.getCurrentUserId())
            if (newCount != null) {
                _list.value = _list.value.map {
                    if (it.id == dynamicId) it.copy(likes_count = newCount) else it
                }
            }
        } catch (e: Exception) {
            // Rollback on error
            if (alreadyLiked) {
                _likedIds.value = _likedIds.value + dynamicId
                _list.value = _list.value.map {
                    if (it.id == dynamicId) it.copy(likes_count = it.likes_count + 1) else it
                }
            } else {
                _likedIds.value = _likedIds.value - dynamicId
                _list.value = _list.value.map {
                    if (it.id == dynamicId) it.copy(likes_count = (it.likes_count - 1).coerceAtLeast(0)) else it
                }
            }
            _snack.value = "操作失败"
        }
    }

    /**
     * The local list changes only after the repo reports success. A false result or an error
     * leaves it as it was and shows a failure message.
     */
    fun togglePin(id: String, pin: Boolean) = viewModelScope.launch {
        try {
            val ok = repo.togglePin(id, pin)
            if (ok) {
                // Update local list immediately, then sort
                _list.value = _list.value.map {
                    if (it.id == id) it.copy(pinned = pin) else it
                }.sortedWith(compareByDescending<Dynamic> { it.pinned }.thenByDescending { it.created_at })
            } else { _snack.value = "操作失败" }
        } catch (e: Exception) { _snack.value = "操作失败" }
    }

    fun delete(id: String) = viewModelScope.launch {
        try {
            // The preview comes from SharedStore, not from the shown list, so an item missing
            // there is deleted without a notification.
            val d = SharedStore.dynamics.find { it.id == id }
            val preview = d?.text_content?.take(50) ?: ""
            repo.removeDynamic(id)
            // Reached only if removeDynamic returned without throwing.
            _list.value = _list.value.filter { it.id != id }
            _snack.value = "已删除"

            // 发布删除通知
            if (preview.isNotEmpty()) {
                val notif = CanteenNotification(
                    id = "n-${System.currentTimeMillis()}-${(1000..9999).random()}",
                    title = "动态已删除",
                    content = preview,
                    type = "dynamic",
                    created_at = Instant.now().toString(),
                    sender_admin_id = UserSession.getCurrentUserId()
                )
                // A failed notification is only logged; the delete still counts as done.
                try { repo.insertNotification(notif) }
                catch (ex: Exception) { AppLog.e("DynamicVM", "delete insertNotification failed") }
            }
        }
        catch (e: Exception) { _snack.value = "删除失败"; AppLog.e("DynamicVM", "delete failed", e) }
    }

    /**
     * Unlike load, it has no retries, no cache step and no loading flag. It keeps the order
     * returned by forceRefreshDynamics instead of sorting by pinned and date.
     */
    fun forceRefresh() = viewModelScope.launch {
        try {
            val dynamics = repo.forceRefreshDynamics()
            // 重新计算点赞统计（和load一样）
            val allIx = try { repo.refreshInteractions() } catch (_: Exception) { emptyList() }
            val dynLikes = allIx.filter { it.interaction_type == "like" && it.dish_id.startsWith("d-") }
            val likeCounts = dynLikes.groupBy { it.dish_id }.mapValues { it.value.size }
            _list.value = dynamics.map { d ->
                d.copy(likes_count = likeCounts[d.id] ?: d.likes_count)
            }
            AppLog.i("DynamicVM", "forceRefresh: ${_list.value.size} dynamics from cloud")
            try {
                val uid = UserSession.getCurrentUserId()
                if (uid.isNotEmpty()) _likedIds.value = repo.getUserLikeStatus(uid)
            } catch (_: Exception) {}
            computeTopDishes()
        } catch (e: Exception) { AppLog.e("DynamicVM", "forceRefresh failed", e) }
    }

    // ===== Article preview =====
    val articleTitle = MutableStateFlow("")
    val articleCover = MutableStateFlow("")

    fun fetchArticle(url: String) {
        if (url.isBlank()) return
        val fullUrl = if (url.startsWith("http")) url.trim() else "https://${url.trim()}"
        articleUrl.value = fullUrl
        articleTitle.value = ""
        articleCover.value = ""
        _snack.value = "正在抓取文章..."
        viewModelScope.launch {
            val info = WechatArticle.fetch(fullUrl)
            // A newer link was entered meanwhile: its own fetch fills the preview
            if (articleUrl.value != fullUrl) return@launch
            // A null result still leaves articleUrl set, so the post can go out with the link but
            // no title or cover.
            if (info != null) {
                articleTitle.value = info.title
                articleCover.value = info.cover
                _snack.value = if (info.title.isNotBlank()) "已获取文章：${info.title.take(20)}" else "已获取文章封面"
            } else {
                _snack.value = "文章抓取失败，仍可发布"
            }
        }
    }

    // Post new dynamic — with article data
    val text = MutableStateFlow("")
    val images = MutableStateFlow<List<String>>(emptyList())
    fun publish() {
        if (text.value.isBlank()) { _snack.value = "请输入内容"; return }
        viewModelScope.launch {
            try {
                repo.insertDynamic(Dynamic(
                    text_content = text.value.trim(),
                    images = images.value,
                    category = cat.value,
                    created_at = DateUtils.nowDateTime(),
                    admin_id = UserSession.getCurrentUserId(),
                    article_url = articleUrl.value,
                    article_title = articleTitle.value,
                    article_cover = articleCover.value
                ))
                // The content is the first 50 characters of the trimmed text, read again after the
                // insert.
                val notif = CanteenNotification(
                    title = "有新动态",
                    content = text.value.trim().take(50),
                    type = "dynamic",
                    created_at = DateUtils.today(),
                    sender_admin_id = UserSession.getCurrentUserId()
                )
                // A failed notification is ignored, so a stored post still reports success.
                try { repo.insertNotification(notif) } catch (_: Exception) {}
                // Draft fields are cleared only after the insert succeeds, so a failed publish
                // keeps the text for another try.
                text.value = ""; images.value = emptyList()
                articleUrl.value = ""; articleTitle.value = ""; articleCover.value = ""
                _snack.value = "发布成功"
                // Reloads the feed so the new post appears. The list is already non-empty, so no
                // spinner shows.
                load()
            } catch (e: Exception) { _snack.value = "发布失败"; AppLog.e("DynamicVM", "publish failed", e) }
        }
    }
}
