/*
 * Sets a takeout order's picked-up flag through the repository and, when that succeeds, hands off
 * to refreshTakeoutUsers; a false result or an exception only shows a snack.
 */
package com.veltevik.canteen.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.veltevik.canteen.data.model.TakeoutOrder
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM

import kotlinx.coroutines.CoroutineScope

suspend fun toggleTakeoutPickedUp(
    repo: MenuRepo,
    order: TakeoutOrder,
    newState: Boolean,
    menuVM: MenuVM,
    scope: CoroutineScope,
    takeoutDate: State<String>,
    takeoutOrders: MutableState<List<TakeoutOrder>>,
    pickedUpTick: MutableIntState
) {
    try {
        val success = repo.toggleTakeoutPickedUp(order.id, newState)
        if (success) {
            // The order in the local list is not changed here.
            refreshTakeoutUsers(scope, repo, takeoutDate, takeoutOrders, pickedUpTick)
        } else {
            // A false result and a thrown exception each show their own message.
            menuVM.showSnack("网络异常，状态未同步")
        }
    } catch (e: Exception) {
        menuVM.showSnack("同步失败，请重试")
    }
}
