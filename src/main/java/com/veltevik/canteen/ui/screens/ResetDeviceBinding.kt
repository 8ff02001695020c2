/*
 * Resets the user's device binding through the repository and shows a snack naming the user on
 * success, or a generic failure message otherwise.
 */
package com.veltevik.canteen.ui.screens

import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM

suspend fun resetDeviceBinding(
    repo: MenuRepo,
    user: User,
    menuVM: MenuVM
) {
    val success = repo.resetDeviceBinding(user.id)
    val msg = if (success) "已重置${user.name}的设备绑定" else "重置失败"
    menuVM.showSnack(msg)
}
