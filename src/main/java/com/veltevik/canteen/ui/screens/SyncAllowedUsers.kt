/*
 * Replaces the shown allowed-user list with the repository's current list, then confirms with a
 * snack.
 */
package com.veltevik.canteen.ui.screens

import androidx.compose.runtime.MutableState

import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM

suspend fun syncAllowedUsers(
    repo: MenuRepo,
    menuVM: MenuVM,
    allowedUsers: MutableState<List<User>>
) {
    // The whole list is swapped in, not merged.
    allowedUsers.value = repo.getAllowedUsers()
    menuVM.showSnack("用户列表已同步")
}
