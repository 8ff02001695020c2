/*
 * Creates an "admin" user from the typed name, stores it through the repository and shows the
 * outcome in a snack; only success reloads the list and closes the dialog.
 */
package com.veltevik.canteen.ui.screens

import androidx.compose.runtime.MutableState

import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM

suspend fun addAllowedUser(
    repo: MenuRepo,
    nameToAdd: String,
    menuVM: MenuVM,
    allowedUsers: MutableState<List<User>>,
    showAddUserDialog: MutableState<Boolean>,
    addName: MutableState<String>
) {
    val newUser = User(
        "u-${System.currentTimeMillis()}",
        nameToAdd,
        "",
        "admin"
    )
    // A null result means the user was added.
    val error = repo.addAllowedUser(newUser)
    if (error != null) {
        menuVM.showSnack(error)
    } else {
        allowedUsers.value = repo.getAllowedUsers()
        menuVM.showSnack("已添加: $nameToAdd")
        // On failure the dialog stays open and keeps the typed name.
        showAddUserDialog.value = false
        addName.value = ""
    }
}
