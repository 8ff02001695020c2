package com.veltevik.canteen.data.repository

import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.ui.viewmodels.UserSession
import com.veltevik.canteen.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MenuRepo {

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
        val users = getAllowedUsers()
        // 强制执行：不能有两个人共享同一个手机号
        if (user.phone.isNotEmpty()) {
            // Exact phone match; the same id is excluded so a user can keep their own number.
            // Empty phones are never checked.
            users.firstOrNull { it.phone == user.phone && it.id != user.id }?.let { dup ->
                return "该电话号码已被「${dup.name}」绑定"
            }
        }

        // ── 在线：查找同名且未绑定手机的用户 ──
        // 按名称不区分大小写比较，以便大小写差异不会创建第二行。
        if (isOnline()) {
            // Only a same-name user with no phone is patched; a same-name user who already has a
            // phone gets a new row inserted.
            val cloudMatch = users.firstOrNull { it.name.equals(user.name, ignoreCase = true) && it.phone.isEmpty() }
            if (cloudMatch == null) {
                // 新用户——将其持久化到云端，然后添加到本地共享存储。
                val inserted = cloud { getApi().insertUser(user) }
                    ?: return "云端写入失败，请检查网络"
                if (inserted.isNotEmpty()) SharedStore.users.add(inserted[0])
            } else {
                // 现有用户——仅修补电话号码，永远不会创建新行。
                val prev = cloud { getApi().updateUser("eq.${cloudMatch.id}", mapOf("phone" to user.phone)) }
                if (prev == null) return "绑定电话失败，请检查网络"
                // local cache 也更新
                val idx = SharedStore.users.indexOfFirst { it.id == cloudMatch.id }
                // The copy keeps the cloud row's id, name casing and other fields; only phone
                // changes. If the id is not cached, success is still returned.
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
        // Only the local cache is searched; a user known only in the cloud returns false.
        val target = SharedStore.users.firstOrNull { it.id == userId } ?: return false
        if (UserSession.isSuperAdmin(target.name)) return false

        // 仅在我们成功删除服务器上的行时删除本地缓存行
        // （或我们完全离线——然后遵循本地存储）。
        var cloudOk = true
        if (isOnline()) {
            // The Unit result makes a successful delete non-null, so null from cloud means only
            // that the call failed.
            cloudOk = cloud { getApi().deleteUser("eq.$userId"); Unit } != null
            if (!cloudOk) AppLog.e("MenuRepo", "deleteUser cloud failed for $userId (${target.name})")
        }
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
            val fetched = cloud { getApi().getAllowedUsers() } ?: return@withContext 0
            val seen = linkedSetOf<String>()
            for (c in fetched) {
                if (UserSession.isSuperAdmin(c.name)) continue
                // Names match case-sensitively here, unlike the ignoreCase match when adding.
                // Super admins never enter seen.
                when {
                    c.name in seen -> { cloud { getApi().deleteUser("eq.${c.id}") }; deleted++; AppLog.i("MenuRepo", "cleanup: deleted duplicate ${c.name} (${c.id})") }
                    c.name !in localNames -> { cloud { getApi().deleteUser("eq.${c.id}") }; deleted++; seen.add(c.name); AppLog.i("MenuRepo", "cleanup: deleted stale ${c.name} (${c.id})") }
                    else -> seen.add(c.name)
                }
            }
        } catch (e: Exception) { AppLog.e("MenuRepo", "cleanupCloudUsers failed: ${e.message}", e) }
        // On an exception, this is the number deleted before it was thrown.
        deleted
    }
}
