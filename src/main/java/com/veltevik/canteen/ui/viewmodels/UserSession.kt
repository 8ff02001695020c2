/*
 * Holds the signed-in user as an observable state flow and decides each login outcome from a name
 * and phone. login trims the input and uses the cloud user list when one is given and the cloud is
 * marked available, otherwise the local SharedStore copy. It matches on phone first, binds or
 * checks the device for admins, and only in cloud mode uses name checks to tell registration apart
 * from a conflict. Every successful login, setUser and updatePhone writes name and phone to
 * private preferences, which tryLocalLogin reads back; logout clears them. Preference access
 * silently does nothing while AppContext.instance is null.
 */
package com.veltevik.canteen.ui.viewmodels

import android.content.Context
import android.content.SharedPreferences
import com.veltevik.canteen.AppContext
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.remote.SupabaseProvider
import com.veltevik.canteen.data.repository.SharedStore
import com.veltevik.canteen.util.DeviceId
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object UserSession {
    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()
    private val superAdmin = User("super-001", "rootadmin", "13800000000", "admin")

    fun isLoggedIn(): Boolean = _user.value != null
    fun isAdmin(): Boolean = _user.value?.role == "admin"
    fun getCurrentUserId(): String = _user.value?.id ?: ""
    fun getCurrentUserName(): String = _user.value?.name ?: ""
    /**
     * The first name is compared ignoring case; the second must match exactly.
     */
    fun isSuperAdmin(name: String): Boolean = name.equals("rootadmin", true) || name == "张三"

    // 本地记忆
    private fun prefs(): SharedPreferences? {
        // With no application context this returns null, so saves are skipped and the saved name
        // and phone read as empty strings.
        val ctx = AppContext.instance ?: return null
        return ctx.getSharedPreferences("canteen_login", Context.MODE_PRIVATE)
    }
    fun savedName(): String = prefs()?.getString("name", "") ?: ""
    fun savedPhone(): String = prefs()?.getString("phone", "") ?: ""

    /** 尝试用本地保存的凭据自动登录 */
    fun tryLocalLogin(): Boolean {
        val name = savedName()
        val phone = savedPhone()
        if (name.isNotEmpty() && phone.isNotEmpty()) {
            // cloudUsers is null here, so only SharedStore is consulted; a phone missing there
            // gives CLOUD_DOWN rather than NEED_REGISTER, and this returns false.
            val result = login(name, phone, null, false)
            return result == LoginResult.SUCCESS
        }
        return false
    }
    private fun saveCredentials(name: String, phone: String) {
        prefs()?.edit()?.putString("name", name)?.putString("phone", phone)?.apply()
    }
    fun clearCredentials() {
        prefs()?.edit()?.remove("name")?.remove("phone")?.apply()
    }

    /** 更新当前用户手机号（用于改手机号后同步） */
    fun updatePhone(newPhone: String) {
        val cur = _user.value ?: return
        _user.value = cur.copy(phone = newPhone)
        // Keeps the stored credentials in step with the session, so a later tryLocalLogin uses the
        // new phone.
        saveCredentials(cur.name, newPhone)
    }

    /** 统一登录检查。cloudUsers=null 表示云端不可用 */
    fun login(name: String, phone: String, cloudUsers: List<User>?, cloudAvailable: Boolean): LoginResult {
        // Only plain spaces are removed from the phone, so " 12 34 " becomes "1234", while the
        // name keeps its inner spaces.
        val n = name.trim(); val p = phone.trim().replace(" ", "")
        if (n.isEmpty() || p.isEmpty()) return LoginResult.EMPTY_FIELDS

        // The built-in super admin session needs its phone too; other phones take the checks below.
        if (isSuperAdmin(n) && p == superAdmin.phone) {
            // The session keeps the name as typed, not a stored spelling.
            _user.value = User("super-001", n, p, "admin")
            saveCredentials(n, p)
            return LoginResult.SUCCESS
        }

        val users = if (cloudAvailable && cloudUsers != null) cloudUsers else SharedStore.users.toList()
        val usingCloud = cloudAvailable && cloudUsers != null

        // An empty list is reported as CLOUD_DOWN whether it came from the cloud or from local
        // storage.
        if (users.isEmpty()) return LoginResult.CLOUD_DOWN

        // 手机号是唯一主键
        val existingByPhone = users.find { it.phone == p }
        if (existingByPhone != null) {
            // The phone must match exactly after space removal, but the name is compared ignoring
            // case.
            if (existingByPhone.name.equals(n, true)) {
                // 账号存在 + 手机号匹配 + 姓名匹配
                var sessionUser = existingByPhone
                if (existingByPhone.role == "admin") {
                    val devId = DeviceId.get(AppContext.instance)
                    // The server write runs on GlobalScope without being awaited, and its errors
                    // are swallowed, so SUCCESS is returned before the binding is stored; in local
                    // mode only the session copy gets the device id.
                    if (existingByPhone.device_id.isNullOrBlank()) {
                        // 首次绑定设备（仅云端模式写入服务器）
                        if (usingCloud) GlobalScope.launch {
                            try {
                                SupabaseProvider.api.updateUser(
                                    "eq.${existingByPhone.id}",
                                    mapOf("device_id" to devId)
                                )
                            } catch (_: Exception) {}
                        }
                        sessionUser = existingByPhone.copy(device_id = devId)
                    } else if (existingByPhone.device_id != devId) {
                        return LoginResult.DEVICE_MISMATCH
                    }
                }
                _user.value = sessionUser
                saveCredentials(n, p)
                return LoginResult.SUCCESS
            } else {
                // 手机号已被注册，但姓名不同
                return LoginResult.NAME_TAKEN
            }
        }

        // 手机号未注册
        if (!usingCloud) return LoginResult.CLOUD_DOWN

        // 云端模式：姓名预注册
        val byName = users.find { it.name.equals(n, true) && it.phone.isEmpty() }
        // A user entry with this name and an empty phone counts as pre-registered, so the caller
        // should complete registration.
        if (byName != null) return LoginResult.NEED_REGISTER

        // Otherwise a same-named user with another phone blocks the name; if the name is unused,
        // registration is offered.
        val alreadyUsed = users.any { it.name.equals(n, true) }
        if (alreadyUsed) return LoginResult.NAME_TAKEN

        return LoginResult.NEED_REGISTER
    }

    fun logout() { _user.value = null; clearCredentials() }
    /**
     * Sets the session without any of login's checks, and saves its credentials.
     */
    fun setUser(user: User) { _user.value = user; saveCredentials(user.name, user.phone) }

    enum class LoginResult { SUCCESS, NEED_REGISTER, NAME_TAKEN, CLOUD_DOWN, EMPTY_FIELDS, DEVICE_MISMATCH }
}
