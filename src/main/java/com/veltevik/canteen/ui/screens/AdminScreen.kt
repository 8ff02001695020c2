/*
 * Builds the canteen admin screen in Jetpack Compose: a role check, then a Scaffold whose body is
 * AdminScreenContent, while adminPublishItems adds the manual publish card and the takeout count
 * card to a lazy list. AdminScreen collects flows from MenuVM, UserSession and SupabaseProvider
 * and creates remembered MutableState holders; it passes the holders down, and child code reads
 * and writes them through small value and set helpers. On entry it loads menus, allowed users and
 * takeout orders, reloads users and orders every 30 seconds, and lets super admins prune cloud
 * user records against the local user list. Takeout orders are also cached in file-level variables
 * tagged with their date, so a later visit to the same date starts from the last loaded list. The
 * publish card turns chosen dates, a meal, a category and one dish per line into a
 * MenuVM.publishMenus call, or hands a picked Excel file to MenuVM.publishFromExcel.
 */
package com.veltevik.canteen.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltevik.canteen.data.model.Category
import com.veltevik.canteen.data.model.TakeoutOrder
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.remote.SupabaseProvider
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM
import com.veltevik.canteen.ui.viewmodels.UserSession
import com.veltevik.canteen.util.DateUtils
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val Orange = Color(0xFFFF9800)
/**
 * Background colour given to the Scaffold in AdminScreen.
 */
private val Cream = Color(0xFFFFF8F0)

// Takeout orders of the last loaded date, kept across screen visits
private var savedTakeoutOrders = listOf<TakeoutOrder>()
/**
 * Date string that savedTakeoutOrders belongs to; the pair is written together and compared with
 * the current takeout date to decide whether the cache may seed the screen's order list.
 */
private var savedTakeoutDate = ""

/**
 * Collects session and view-model state, starts the loading effects, and then renders either the
 * no-permission panel or the Scaffold with AdminScreenContent. The effects are declared before the
 * role check, so they are part of the composition in both branches.
 */
@Composable
fun AdminScreen(menuVM: MenuVM) {
    // Both the State object and its delegated value are kept: the object is passed down to
    // AdminScreenContent, and the value drives the role check here.
    val userState = UserSession.user.collectAsState()
    val user by userState
    // Only a role equal to "admin" passes; a null user or any other role leads to the permission
    // panel below.
    val isAdmin = user?.role == "admin"
    val takeoutDateState = menuVM.takeoutDate.collectAsState()
    val takeoutDate by takeoutDateState
    val wdState = menuVM.dates.collectAsState()
    // Holds dates as strings produced by DateUtils.format; the weekday chips in adminPublishItems
    // add and remove entries.
    val selState = remember { mutableStateOf(emptySet<String>()) }
    val dishState = remember { mutableStateOf("") }
    // Starts at "breakfast"; the shown code only ever writes "breakfast" or "lunch" into this
    // state.
    val mealState = remember { mutableStateOf("breakfast") }
    // An empty string means no category is selected; tapping a selected category chip resets it to
    // empty.
    val catState = remember { mutableStateOf("") }
    val categoriesState = menuVM.categories.collectAsState()
    val sn by menuVM.snack.collectAsState()
    val sb = remember { SnackbarHostState() }
    val sc = rememberCoroutineScope()
    // Remembered so the effects and callbacks below share one repository instance across
    // recompositions.
    val repo = remember { MenuRepo() }
    val context = LocalContext.current
    val excelProgressState = menuVM.excelProgress.collectAsState()
    // OpenDocument yields a null Uri when the user cancels, and onExcelPicked returns early in
    // that case.
    val excelPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onExcelPicked(menuVM, context, uri)
    }
    val allowedUsersState = remember { mutableStateOf(emptyList<User>()) }
    var allowedUsers by allowedUsersState
    val takeoutOrdersState = remember {
        // Evaluated only on first composition, because remember has no key. The cached list is
        // reused only when it was loaded for the current takeout date; otherwise the list starts
        // empty until an effect loads it.
        mutableStateOf(if (savedTakeoutDate == takeoutDate) savedTakeoutOrders else emptyList())
    }
    var takeoutOrders by takeoutOrdersState
    val showAddUserDialogState = remember { mutableStateOf(false) }
    // Rebuilt whenever takeoutOrders changes; a user with several orders still appears once in the
    // set.
    val takeoutUserIds = remember(takeoutOrders) { takeoutOrders.map { it.user_id }.toSet() }
    // Counter that is bumped after every reload. Because it is a remember key, it forces
    // pickedUpUserIds to be rebuilt even when the new list equals the old one.
    val pickTickState = remember { mutableIntStateOf(0) }
    var pickTick by pickTickState
    // Users with at least one picked-up order. For example, orders (u1, picked), (u2, not picked),
    // (u1, not picked) give {u1}.
    val pickedUpUserIds = remember(takeoutOrders, pickTick) { takeoutOrders.filter { it.picked_up }.map { it.user_id }.toSet() }

    // Reloads the takeout orders of the current date
    fun refreshTakeoutUsers() {
        // Runs in the screen's remembered scope. Unlike the top-level refreshTakeoutUsers, it
        // leaves savedTakeoutOrders and savedTakeoutDate untouched, and any exception keeps the
        // previous list on screen.
        sc.launch {
            try {
                // takeoutDate is a delegated state read, so the date used is the one current when
                // the coroutine runs, not when it was launched.
                takeoutOrders = repo.takeoutOrders(takeoutDate)
                pickTick++
            } catch (_: Exception) {}
        }
    }

    // Keyed on the message: each new non-null text is shown, and clearSnack runs only after
    // showSnackbar returns. Clearing lets the same text trigger the effect again later.
    LaunchedEffect(sn) { sn?.let { sb.showSnackbar(it); menuVM.clearSnack() } }

    // Runs once each time the screen enters composition. Menus, then allowed users are loaded,
    // then the order reload is launched separately, and only after that does the super-admin
    // cleanup below run.
    LaunchedEffect(Unit) {
        menuVM.loadAll()
        allowedUsers = repo.getAllowedUsers()
        refreshTakeoutUsers()
        val currentName = user?.name.orEmpty()
        // A null user name becomes an empty string, and anyone who is not a super admin stops here
        // without touching cloud records.
        if (!UserSession.isSuperAdmin(currentName)) return@LaunchedEffect
        val localNames = allowedUsers.map { it.name }.toSet()
        // Sends the names of the users just loaded; a positive returned count means records were
        // removed, so the list is reloaded and the count is shown in a snackbar.
        val cleanupResult = repo.cleanupCloudUsers(localNames)
        if (cleanupResult > 0) {
            allowedUsers = repo.getAllowedUsers()
            menuVM.showSnack("云端已清理${cleanupResult}条重复/过期记录")
        }
    }

    // Periodic refresh; super admins also clean up leftover cloud users
    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled, which happens when the screen leaves
        // composition and delay is interrupted.
        while (true) {
            // Waiting first means the initial load in the effect above is not repeated straight
            // away; each following pass starts 30 seconds after the previous one finished.
            delay(30_000)
            allowedUsers = repo.getAllowedUsers()
            refreshTakeoutUsers()
            // The user is read again on each pass, so a change of session user is reflected in
            // whether cleanup runs. Failures here are swallowed, so the loop continues.
            if (UserSession.isSuperAdmin(user?.name.orEmpty())) {
                try {
                    val localNames = allowedUsers.map { it.name }.toSet()
                    val cleanupResult = repo.cleanupCloudUsers(localNames)
                    if (cleanupResult > 0) {
                        allowedUsers = repo.getAllowedUsers()
                        menuVM.showSnack("云端自动清理${cleanupResult}条残留记录")
                    }
                } catch (_: Exception) {}
            }
        }
    }

    // Fetches only when the cache holds another date. For example, with the cache on date A,
    // switching to B loads B and retags the cache; switching back to A then loads A again, because
    // the cache now holds B.
    LaunchedEffect(takeoutDate) {
        if (savedTakeoutDate != takeoutDate) {
            try {
                val orders = repo.takeoutOrders(takeoutDate)
                savedTakeoutOrders = orders; savedTakeoutDate = takeoutDate
                takeoutOrders = orders; pickTick++
            } catch (_: Exception) {}
        }
    }

    // Non-admins get a centred panel with their name, role and a logout button; the return skips
    // the Scaffold entirely.
    if (!isAdmin) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("权限不足", fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    color = Color.Gray, fontFamily = FontFamily.SansSerif)
                Spacer(Modifier.height(6.dp))
                Text("当前: ${user?.name} (${user?.role})", fontSize = 14.sp,
                    color = Color.Gray, fontFamily = FontFamily.SansSerif)
                Spacer(Modifier.height(12.dp))
                OutlinedButton(onClick = { UserSession.logout() }) { Text("登出") }
            }
        }
        return
    }

    // Connection flag collected only on the admin path and passed to AdminScreenContent.
    val isOnline = SupabaseProvider.connected.collectAsState().value
    // Zero window insets, so the content receives only the Scaffold's own padding through pv.
    Scaffold(
        snackbarHost = { SnackbarHost(sb) },
        containerColor = Cream, contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { pv ->
        AdminScreenContent(
            userState, isOnline, sc, repo, menuVM, excelPicker, excelProgressState,
            mealState, dishState, catState, categoriesState, wdState, selState,
            allowedUsersState, takeoutUserIds, pickedUpUserIds, takeoutDateState,
            showAddUserDialogState, takeoutOrdersState, pickTickState, pv
        )
    }
}

/**
 * Reading .value during composition subscribes the caller to the State, so the callers recompose
 * when the user changes.
 */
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
/**
 * Progress as a Float; the publish card multiplies it by 100 to show a percentage.
 */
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

/**
 * Internal, so code elsewhere in the module can open or close the add-user dialog through the
 * holder created in AdminScreen.
 */
internal fun setShowAddUserDialog(showAddUserDialog: MutableState<Boolean>, value: Boolean) {
    showAddUserDialog.value = value
}

/*
 * savedTakeoutDate and savedTakeoutOrders above are file-level, so they keep the last successfully
 * loaded takeout date and orders beyond any one screen state; they stay empty until a load
 * succeeds.
 */
private fun takeoutDateValue(takeoutDate: State<String>) = takeoutDate.value
/**
 * Weekday strings collected from menuVM.dates.
 */
private fun weekdaysValue(wd: State<List<String>>) = wd.value

/* A "Logout" button that starts the logout process from the Admin screen. */
private fun onLogout() {
    UserSession.logout()
}

/* Runs when admin chooses an Excel file and starts the publish-from-Excel process. */
private fun onExcelPicked(menuVM: MenuVM, context: Context, uri: Uri?) {
    // Null when the document picker is cancelled; nothing is published then.
    uri ?: return
    // Hands the chosen document Uri and the context to MenuVM, which starts the Excel publish; the
    // publish card reads its progress from menuVM.excelProgress.
    menuVM.publishFromExcel(uri, context)
}

/* Reloads takeout orders for the selected takeout date; failures are ignored. */
internal fun refreshTakeoutUsers(
    sc: CoroutineScope,
    repo: MenuRepo,
    takeoutDate: State<String>,
    takeoutOrders: MutableState<List<TakeoutOrder>>,
    pickedUpTick: MutableIntState
) {
    // Module-level version of the reload that also updates the file-level cache; any exception
    // leaves the screen state and the cache as they were.
    sc.launch {
        try {
            val date = takeoutDateValue(takeoutDate)
            val orders = repo.takeoutOrders(date)

            // The cache is written before the screen state, so a later visit to the same date is
            // seeded from this list.
            savedTakeoutOrders = orders
            savedTakeoutDate = takeoutDateValue(takeoutDate)
            setTakeoutOrders(takeoutOrders, orders)

            // Incrementing the tick changes a remember key in AdminScreen, which rebuilds the
            // picked-up set from the new orders.
            setPickedUpTick(pickedUpTick, pickedUpTickValue(pickedUpTick) + 1)
        } catch (_: Exception) {
        }
    }
}

internal fun takeoutOrdersValue(takeoutOrders: MutableState<List<TakeoutOrder>>) = takeoutOrders.value

private fun setTakeoutOrders(takeoutOrders: MutableState<List<TakeoutOrder>>, value: List<TakeoutOrder>) {
    takeoutOrders.value = value
}

private fun pickedUpTickValue(pickedUpTick: MutableIntState) = pickedUpTick.intValue

private fun setPickedUpTick(pickedUpTick: MutableIntState, value: Int) {
    pickedUpTick.intValue = value
}

/**
 * Composable wrapper that places a SnackbarHost for the given host state.
 */
@Composable fun SnackbarContent(sb: SnackbarHostState) {
    SnackbarHost(sb)
}

/**
 * Plain, non-composable entry point for logging out through UserSession.
 */
fun logoutAction() { UserSession.logout() }
// Phone edit state accessors
fun readEditPhone(editPhone: MutableState<Boolean>) = editPhone.value
fun writeEditPhone(editPhone: MutableState<Boolean>, value: Boolean) { editPhone.value = value }
fun readNewPhone(newPhone: MutableState<String>) = newPhone.value
fun writeNewPhone(newPhone: MutableState<String>, value: String) { newPhone.value = value }
fun onNewPhoneChange(newPhone: MutableState<String>, it: String) { writeNewPhone(newPhone, it) }

// Coroutine body launched after a new phone number is submitted.
suspend fun syncPhone(repo: MenuRepo, phone: String, menuVM: MenuVM, user: State<User?>) {
    // The two calls run in sequence, so the current date is refreshed only after updateUserPhone
    // returns.
    updateUserPhone(repo, phone, menuVM, user)
    menuVM.refreshCurrentDate()
}

fun submitPhone(
    sc: CoroutineScope,
    newPhone: MutableState<String>,
    repo: MenuRepo,
    menuVM: MenuVM,
    user: State<User?>,
    editPhone: MutableState<Boolean>
) {
    // Strip surrounding whitespace and all inner spaces
    val phone = readNewPhone(newPhone).trim().replace(" ", "")
    // An input that is empty after cleaning does nothing and leaves the editor open. For example,
    // " 12 34 " becomes "1234" and is submitted.
    if (phone.isNotEmpty()) {
        // The session is updated locally and synchronously, before the remote update is launched.
        UserSession.updatePhone(phone)
        sc.launch {
            syncPhone(repo, phone, menuVM, user)
        }
        // The editor closes immediately, without waiting for the launched sync to finish.
        writeEditPhone(editPhone, false)
    }
}

fun hideEditPhone(editPhone: MutableState<Boolean>) { writeEditPhone(editPhone, false) }
/**
 * Opens the editor pre-filled with the current user's phone, or an empty field when there is no
 * user or phone.
 */
fun startEdit(editPhone: MutableState<Boolean>, user: State<User?>, newPhone: MutableState<String>) { writeEditPhone(editPhone, true); writeNewPhone(newPhone, currentUser(user)?.phone ?: "") }

// Meal and category selectors of the admin screen: the category dropdown with its
// add-category flow, and their small state helpers.
private fun breakfastClick(mealState: MutableState<String>) {
    setMeal(mealState, "breakfast")
}
@Composable
private fun breakfastLabel(mealState: MutableState<String>) {
    // White when breakfast is the current meal, grey otherwise.
    Text("早餐", color = if (mealValue(mealState) == "breakfast") Color.White else Color.Gray, fontSize = 16.sp, fontFamily = FontFamily.SansSerif)
}
private fun lunchClick(mealState: MutableState<String>) {
    setMeal(mealState, "lunch")
}
@Composable
private fun lunchLabel(mealState: MutableState<String>) {
    // White when lunch is the current meal, grey otherwise.
    Text("午餐", color = if (mealValue(mealState) == "lunch") Color.White else Color.Gray, fontSize = 16.sp, fontFamily = FontFamily.SansSerif)
}
private fun dishChanged(dishState: MutableState<String>, value: String) {
    setDish(dishState, value)
}
private fun isCatExpanded(catExpandedState: MutableState<Boolean>): Boolean {
    return catExpandedState.value
}
private fun setCatExpanded(catExpandedState: MutableState<Boolean>, value: Boolean) {
    catExpandedState.value = value
}
private fun isShowAddCat(showAddCatState: MutableState<Boolean>): Boolean {
    return showAddCatState.value
}
private fun setShowAddCat(showAddCatState: MutableState<Boolean>, value: Boolean) {
    showAddCatState.value = value
}
private fun getNewCatName(newCatNameState: MutableState<String>): String {
    return newCatNameState.value
}
private fun setNewCatName(newCatNameState: MutableState<String>, value: String) {
    newCatNameState.value = value
}
private fun onCatExpandedChange(catExpandedState: MutableState<Boolean>, value: Boolean) {
    setCatExpanded(catExpandedState, value)
}
/**
 * Extension on ExposedDropdownMenuBoxScope because menuAnchor and ExposedDropdownMenu exist only
 * inside an ExposedDropdownMenuBox; the caller owns the expanded flag and the selected category.
 * The text field is read-only, so the category changes only through a menu item, which stores the
 * name and closes the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.AdminScreenCategoryDropdown(catState: MutableState<String>, catExpandedState: MutableState<Boolean>, categoriesState: State<List<String>>) {
    // Read-only field; the category is picked from the dropdown below
    OutlinedTextField(
        value = catValue(catState),
        onValueChange = {},
        readOnly = true,
        modifier = Modifier.fillMaxWidth().menuAnchor().height(58.dp),
        label = { Text("类别") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isCatExpanded(catExpandedState)) },
        singleLine = true,
        textStyle = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.outline, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
    )
    // The dismiss lambda is remembered, so the same instance is passed on each recomposition.
    ExposedDropdownMenu(expanded = isCatExpanded(catExpandedState), onDismissRequest = remember { { setCatExpanded(catExpandedState, false) } }) {
        // One item per category name in the current list; an empty list gives an empty menu.
        categoriesValue(categoriesState).forEach { c ->
            DropdownMenuItem(text = { Text(c, fontSize = 15.sp, fontFamily = FontFamily.SansSerif) }, onClick = remember(c) { {
                setCat(catState, c)
                setCatExpanded(catExpandedState, false)
            } })
        }
    }
}
private fun openAddCategory(showAddCatState: MutableState<Boolean>) {
    setShowAddCat(showAddCatState, true)
}
private fun newCatNameChanged(newCatNameState: MutableState<String>, value: String) {
    setNewCatName(newCatNameState, value)
}
/**
 * Trims the typed name. If it is non-empty and addCategory returns true, the new category is
 * selected and the dialog is cleared and closed. If it is non-empty but refused, a snackbar is
 * shown and the dialog stays open; a blank name does nothing. For example, "  Soup " is added as
 * "Soup".
 */
private fun submitNewCategory(menuVM: MenuVM, newCatNameState: MutableState<String>, catState: MutableState<String>, showAddCatState: MutableState<Boolean>) {
    val n = getNewCatName(newCatNameState).trim()
    if (n.isNotEmpty() && menuVM.addCategory(n)) {
        setCat(catState, n)
        setNewCatName(newCatNameState, "")
        setShowAddCat(showAddCatState, false)
        menuVM.showSnack("已添加类别：$n")
    } else if (n.isNotEmpty()) {
        menuVM.showSnack("类别已存在或名称为空")
    }
}

// Manual menu input card (with Excel import) and the takeout summary card.
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
private fun LazyListScope.adminPublishItems(
    menuVM: MenuVM,
    excelPicker: ManagedActivityResultLauncher<String, *>,
    uploading: Boolean,
    excelProgress: State<Float>,
    activeCategories: Collection<Category>,
    catState: MutableState<String>,
    mealState: MutableState<String>,
    weekDays: List<LocalDate>,
    selState: MutableState<Set<String>>,
    dishState: MutableState<String>,
    activeCount: Int,
    takeoutDate: State<String>,
) {

        // ── 手动输入菜单 ──────────────────────────────────
        item {
            // The dialog state is remembered inside this lazy item, so it lasts only while the
            // item stays composed.
            AdminCard {
                val showAddCatState = remember { mutableStateOf(false) }
                val newCatNameState = remember { mutableStateOf("") }

                AdminCardHeader(Icons.Default.Restaurant, BrandGreen, BrandGreenLight, "手动输入菜单")
                Spacer(Modifier.height(14.dp))

                // 食堂分类选择行
                if (activeCategories.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Highest sortOrder comes first. For example, sortOrder values 3, 1 and 2
                        // are shown as 3, 2, 1.
                        items(activeCategories.toList().sortedByDescending { it.sortOrder }) { c ->
                            val sel = catValue(catState) == c.categoryName
                            // Selection is matched by category name; the selected chip takes the
                            // colour of its colorIndex slot.
                            val bg = if (sel) categoryColor(c.colorIndex) else DividerGray
                            val tx = if (sel) Color.White else TextSecondary
                            // A tap selects this category or, if it is already selected, clears
                            // the selection to an empty string; a long press deletes the category
                            // by its id through MenuVM.
                            Box(
                                Modifier.clip(RoundedCornerShape(8.dp)).background(bg).combinedClickable(
                                    onClick = { setCat(catState, if (sel) "" else c.categoryName) },
                                    onLongClick = { menuVM.deleteCategory(c.categoryId) },
                                ).padding(horizontal = 10.dp, vertical = 5.dp)
                            ) { Text(c.categoryName, color = tx, fontSize = 11.sp, fontFamily = FontFamily.SansSerif) }
                        }
                        // Trailing add icon that opens the new-category dialog.
                        item {
                            Icon(
                                Icons.Default.Add, null, tint = Color(0xFF999999),
                                modifier = Modifier.clickable { setShowAddCat(showAddCatState, true) }.padding(8.dp)
                            )
                        }
                    }
                }

                // Dismissing and cancelling both clear the typed name. Confirm is enabled only for
                // non-blank text; it passes that text to menuVM.addCategory, then closes the
                // dialog and clears the name.
                if (showAddCatState.value) AlertDialog(
                    onDismissRequest = { setShowAddCat(showAddCatState, false); setNewCatName(newCatNameState, "") },
                    title = { Text("新建分类", fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif) },
                    text = {
                        OutlinedTextField(
                            newCatNameState.value, { setNewCatName(newCatNameState, it) }, singleLine = true,
                            shape = MaterialTheme.shapes.medium,
                            textStyle = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp),
                        )
                    },
                    confirmButton = {
                        TextButton(onClick = { menuVM.addCategory(newCatNameState.value); setShowAddCat(showAddCatState, false); setNewCatName(newCatNameState, "") }, enabled = newCatNameState.value.isNotBlank()) {
                            Text("确定", fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
                        }
                    },
                    dismissButton = { TextButton(onClick = { setShowAddCat(showAddCatState, false); setNewCatName(newCatNameState, "") }) { Text("取消", fontFamily = FontFamily.SansSerif) } },
                    shape = RoundedCornerShape(12.dp), containerColor = Color.White,
                )

                // ── Excel 导入按钮 ────────────
                Button(
                    onClick = { excelPicker.launch("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") },
                    enabled = !uploading,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(BrandGreen),
                    contentPadding = PaddingValues(horizontal = 0.dp),
                ) {
                    // While an upload runs, the button is disabled and shows the progress as a
                    // whole percentage, truncated by toInt. For example, 0.375 shows as 37%.
                    if (uploading) {
                        Text("同步中 ${(excelProgressValue(excelProgress) * 100f).toInt()}%", color = Color.White,
                            fontSize = 15.sp, fontFamily = FontFamily.SansSerif)
                    } else {
                        Icon(Icons.Default.Upload, "上传", Modifier.size(20.dp), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text("上传Excel批量发布", color = Color.White, fontSize = 15.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
                    }
                }
                if (uploading) {
                    // Progress is supplied as a lambda, so the indicator reads the State itself
                    // each time it draws.
                    LinearProgressIndicator(
                        progress = { excelProgressValue(excelProgress) },
                        modifier = Modifier.fillMaxWidth(),
                        color = BrandGreen,
                        trackColor = LightGreenBg,
                    )
                }

                Spacer(Modifier.height(12.dp))

                // 早餐/午餐同天都能排：一次发布把当前所选日期按此餐别写入（同一天早、午餐可一起排）
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("发布餐别", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        color = TextSecondary, fontFamily = FontFamily.SansSerif)
                    // The meal chips write "breakfast" or "lunch" into mealState; the publish
                    // button text and the meal sent to publishMenus follow this choice.
                    FilterChip(
                        selected = mealValue(mealState) == "breakfast",
                        onClick = { setMeal(mealState, "breakfast") },
                        label = { Text("🌅 早餐", fontFamily = FontFamily.SansSerif, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = if (mealValue(mealState) == "breakfast") BrandGreen else TextSecondary) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = OrangeAccentBg,
                            selectedLabelColor = BrandGreen,
                            containerColor = DividerGray,
                            labelColor = TextSecondary,
                        ),
                        shape = RoundedCornerShape(8.dp),
                    )
                    FilterChip(
                        selected = mealValue(mealState) == "lunch",
                        onClick = { setMeal(mealState, "lunch") },
                        label = { Text("🍚 午餐", fontFamily = FontFamily.SansSerif, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = if (mealValue(mealState) == "lunch") BrandGreen else TextSecondary) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = LightGreenBg,
                            selectedLabelColor = BrandGreen,
                            containerColor = DividerGray,
                            labelColor = TextSecondary,
                        ),
                        shape = RoundedCornerShape(8.dp),
                    )
                }

                Spacer(Modifier.height(4.dp))
                Text("左滑上/下拉也可排上一周/下一周菜单（整周不调价）",
                    fontSize = 11.sp, color = BrandGreen, fontFamily = FontFamily.SansSerif)
                Spacer(Modifier.height(6.dp))
                // Each day is turned into a formatted date string, and tapping a chip toggles that
                // string in selState. For example, {A} becomes {A, B} after tapping B, then {B}
                // after tapping A.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    items(weekDays) { day ->
                        val d = DateUtils.format(day)
                        FilterChip(
                            selected = d in selectedValue(selState),
                            onClick = {
                                setSelected(
                                    selState,
                                    if (d in selectedValue(selState)) selectedValue(selState) - d
                                    else selectedValue(selState) + d
                                )
                            },
                            label = { Text(DateUtils.toShortWeekday(d), fontSize = 12.sp, fontFamily = FontFamily.SansSerif) },
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Multi-line input; each non-blank line becomes one dish when publishing.
                AppTextField(
                    "菜品名称（必填，多行逐行录入）", dishValue(dishState), { setDish(dishState, it) },
                    placeholder = "清炒油麦菜\n番茄炒蛋", minLines = 3,
                )
                Spacer(Modifier.height(14.dp))
                // Checks run in order: blank dish text, then no selected date; each check shows
                // its own snackbar and stops.
                Button(
                    onClick = submit@{
                        if (dishValue(dishState).isBlank()) {
                            menuVM.showSnack("请输入菜品名称")
                            return@submit
                        }
                        if (selectedValue(selState).isEmpty()) {
                            menuVM.showSnack("请至少选择一个日期")
                            return@submit
                        }
                        // one dish per non-blank line
                        val lines = dishValue(dishState).lines().map { it.trim() }.filter { it.isNotBlank() }
                        if (lines.isEmpty()) {
                            menuVM.showSnack("请输入菜品名称")
                            return@submit
                        }
                        // For example, the input "Rice\n\n  Soup " gives ["Rice", "Soup"],
                        // published for every selected date with the chosen meal and the category
                        // name, which may be empty.
                        menuVM.publishMenus(lines, mealValue(mealState), selectedValue(selState), catValue(catState))
                        // After handing off the publish, the dish text and the date selection are
                        // cleared and MenuVM is asked to refresh its count.
                        setDish(dishState, "")
                        setSelected(selState, emptySet())
                        menuVM.refreshCount()
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(BrandGreen),
                ) {
                    // Shows the meal and the number of selected dates; for example, three selected
                    // dates give a count of 3.
                    Text(
                        "发布${if (mealValue(mealState) == "breakfast") "早餐" else "午餐"}  ·  ${selectedValue(selState).size}天",
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.SansSerif,
                    )
                }
            }
        }

        // ── 订单数量汇总卡片 ────────────────────────────
        item {
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(AdminCardCornerRadius),
                colors = CardDefaults.cardColors(BrandGreen),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Column {
                        // Weekday label of the current takeout date, followed by the activeCount
                        // passed in by the caller.
                        Text("${DateUtils.toShortWeekday(takeoutDateValue(takeoutDate))} 外带",
                            color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, fontFamily = FontFamily.SansSerif)
                        Text("$activeCount 份", color = Color.White, fontSize = 40.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
                    }
                }
            }
        }
}

// Corner radius of the admin cards
private val AdminCardCornerRadius = 14.dp

// Chip colour of a category's colour slot
private val categoryColors = listOf(BrandGreen, LunchHeaderOrange, Color(0xFF1E88E5), Color(0xFF8E24AA), Color(0xFFE53935))
/**
 * floorMod keeps any index within the five colours, including negative ones. For example, 7 maps
 * to slot 2 and -1 maps to slot 4.
 */
private fun categoryColor(index: Int): Color = categoryColors[Math.floorMod(index, categoryColors.size)]

/**
 * White full-width card whose content runs in a Column with 16dp padding, so callers can use
 * ColumnScope modifiers.
 */
@Composable
private fun AdminCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AdminCardCornerRadius),
        colors = CardDefaults.cardColors(Color.White),
    ) { Column(Modifier.padding(16.dp), content = content) }
}

/**
 * Icon drawn in a 32dp rounded square filled with the background colour, followed by a bold title.
 */
@Composable
private fun AdminCardHeader(icon: ImageVector, tint: Color, background: Color, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(background), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = tint, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(10.dp))
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
    }
}

/**
 * Full-width outlined field with a rounded shape; minLines above 1 makes it start taller, as in
 * the dish list.
 */
@Composable
private fun AppTextField(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String = "", minLines: Int = 1) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(),
        label = { Text(label, fontFamily = FontFamily.SansSerif) },
        placeholder = { Text(placeholder, color = TextSecondary, fontFamily = FontFamily.SansSerif) },
        minLines = minLines,
        shape = RoundedCornerShape(12.dp),
    )
}
