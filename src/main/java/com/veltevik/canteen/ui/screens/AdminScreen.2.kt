package com.veltevik.canteen.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.veltevik.canteen.data.model.TakeoutOrder
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM
import com.veltevik.canteen.ui.viewmodels.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun currentUser(user: State<User?>) = user.value
private fun dishValue(dish: MutableState<String>) = dish.value

private fun setDish(dish: MutableState<String>, value: String) {
    dish.value = value
}

private fun mealValue(meal: MutableState<String>) = meal.value

private fun setMeal(meal: MutableState<String>, value: String) {
    meal.value = value
}

private fun catValue(cat: MutableState<String>) = cat.value

private fun setCat(cat: MutableState<String>, value: String) {
    cat.value = value
}

private fun categoriesValue(categories: State<List<String>>) = categories.value
private fun snackValue(snack: State<String>) = snack.value
private fun excelProgressValue(excelProgress: State<Float>): Float = excelProgress.value
private fun selectedValue(sel: MutableState<Set<String>>) = sel.value

private fun setSelected(sel: MutableState<Set<String>>, value: Set<String>) {
    sel.value = value
}

private fun allowedUsersValue(allowedUsers: MutableState<List<User>>) = allowedUsers.value

private fun setAllowedUsers(allowedUsers: MutableState<List<User>>, value: List<User>) {
    allowedUsers.value = value
}

private fun showAddUserDialogValue(showAddUserDialog: MutableState<Boolean>) = showAddUserDialog.value

private fun setShowAddUserDialog(showAddUserDialog: MutableState<Boolean>, value: Boolean) {
    showAddUserDialog.value = value
}

/**
 * These are file-level, so they keep the last successfully loaded takeout date and orders beyond
 * any one screen state; they stay empty until a load succeeds.
 */
private var savedTakeoutDate = ""
private var savedTakeoutOrders: List<TakeoutOrder> = emptyList()
private fun takeoutDateValue(takeoutDate: State<String>) = takeoutDate.value
private fun weekdaysValue(wd: State<List<String>>) = wd.value

/* A "Logout" button that starts the logout process from the Admin screen. */
private fun onLogout() {
    UserSession.logout()
}

/* Runs when admin chooses an Excel file and starts the publish-from-Excel process. */
private fun onExcelPicked(menuVM: MenuVM, context: Context, uri: Uri?) {
    // A null uri, as when the picker is dismissed, publishes nothing.
    uri ?: return
    menuVM.publishFromExcel(uri, context)
}

/* Reloads takeout orders for the selected takeout date; failures are ignored. */
private fun refreshTakeoutUsers(
    sc: CoroutineScope,
    repo: MenuRepo,
    takeoutDate: State<String>,
    takeoutOrders: MutableState<List<TakeoutOrder>>,
    pickedUpTick: MutableIntState
) {
    sc.launch {
        try {
            // The date is read when the coroutine runs, not when the refresh is requested.
            val date = takeoutDateValue(takeoutDate)
            val orders = repo.takeoutOrders(date)

            // This is reached only when the fetch returns; on any exception the saved date, saved
            // orders, shown list and counter keep their previous values.
            savedTakeoutOrders = orders
            savedTakeoutDate = takeoutDateValue(takeoutDate)
            setTakeoutOrders(takeoutOrders, orders)

            // The counter goes up after the list is set, so observers get a signal even when the
            // new list equals the old one.
            setPickedUpTick(pickedUpTick, pickedUpTickValue(pickedUpTick) + 1)
        } catch (_: Exception) {
        }
    }
}

private fun takeoutOrdersValue(takeoutOrders: MutableState<List<TakeoutOrder>>) = takeoutOrders.value

private fun setTakeoutOrders(takeoutOrders: MutableState<List<TakeoutOrder>>, value: List<TakeoutOrder>) {
    takeoutOrders.value = value
}

private fun pickedUpTickValue(pickedUpTick: MutableIntState) = pickedUpTick.intValue

private fun setPickedUpTick(pickedUpTick: MutableIntState, value: Int) {
    pickedUpTick.intValue = value
}
