/*
 * Removes an allowed user, reports the result by snackbar and, for a super-admin, prunes cloud
 * records for names no longer allowed.
 */
package com.veltevik.canteen.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM
import com.veltevik.canteen.ui.viewmodels.UserSession

suspend fun deleteAllowedUser(
    repo: MenuRepo,
    target: User,
    menuVM: MenuVM,
    userState: State<User?>,
    allowedUsersState: MutableState<List<User>>
) {
    val ok = repo.removeAllowedUser(target.id)

    // 如果是SuperAdmin删除用户，自动清理云端残留
    if (!ok) {
        menuVM.showSnack("删除失败，请检查网络")
    } else if (UserSession.isSuperAdmin(userState.value?.name.orEmpty())) {
        // This list is read after the removal, so cleanup gets only the names that remain.
        val validNames = repo.getAllowedUsers().map { it.name }.toSet()
        val removed = repo.cleanupCloudUsers(validNames)
        if (removed > 0) {
            menuVM.showSnack("已删除: ${target.name}，云端清理${removed}条残留")
        } else {
            menuVM.showSnack("已删除: ${target.name}")
        }
    } else {
        menuVM.showSnack("已删除: ${target.name}")
    }
    // This runs even when the removal failed, so the list shown matches the repository.
    allowedUsersState.value = repo.getAllowedUsers()
}
