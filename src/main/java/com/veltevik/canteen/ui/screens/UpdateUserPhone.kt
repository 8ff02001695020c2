package com.veltevik.canteen.ui.screens

import androidx.compose.runtime.State

import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM

suspend fun updateUserPhone(
    repo: MenuRepo,
    phone: String,
    menuVM: MenuVM,
    user: State<User?>
) {
    // Returns silently, with no snack, when there is no user.
    val u = user.value ?: return
    // The snack tells whether the cloud took the new number
    val ok = try {
        repo.updateUserPhone(u.id, phone)
    } catch (e: Exception) {
        false
    }
    menuVM.showSnack(if (ok) "电话号码已更新" else "电话号码更新失败")
}
