package com.veltevik.canteen.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltevik.canteen.data.model.TakeoutOrder
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.remote.SupabaseProvider
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM
import com.veltevik.canteen.ui.viewmodels.UserSession
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val Orange = Color(0xFFFF9800)
private val Cream = Color(0xFFFFF8F0)

// Takeout orders of the last loaded date, kept across screen visits
private var savedTakeoutOrders = listOf<TakeoutOrder>()
private var savedTakeoutDate = ""

@Composable
fun AdminScreen(menuVM: MenuVM) {
    val user by UserSession.user.collectAsState()
    val isAdmin = user?.role == "admin"
    val takeoutDate by menuVM.takeoutDate.collectAsState()
    val wd by menuVM.dates.collectAsState()
    var sel by remember { mutableStateOf(emptySet<String>()) }
    var dish by remember { mutableStateOf("") }
    var meal by remember { mutableStateOf("breakfast") }
    var cat by remember { mutableStateOf("") }
    val categories by menuVM.categories.collectAsState()
    val sn by menuVM.snack.collectAsState()
    val sb = remember { SnackbarHostState() }
    val sc = rememberCoroutineScope()
    val repo = remember { MenuRepo() }
    val context = LocalContext.current
    val excelProgress by menuVM.excelProgress.collectAsState()
    val excelPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) menuVM.importExcel(context, uri)
    }
    var allowedUsers by remember { mutableStateOf(emptyList<User>()) }
    var takeoutOrders by remember {
        // Seeds from the file-level cache only when it holds the current date; otherwise the list
        // stays empty until a load finishes.
        mutableStateOf(if (savedTakeoutDate == takeoutDate) savedTakeoutOrders else emptyList())
    }
    var showAddUserDialog by remember { mutableStateOf(false) }
    val takeoutUserIds = remember(takeoutOrders) { takeoutOrders.map { it.user_id }.toSet() }
    var pickTick by remember { mutableIntStateOf(0) }
    // Keyed on pickTick as well, so every load recomputes the picked-up set even when the new list
    // compares equal to the old one.
    val pickedUpUserIds = remember(takeoutOrders, pickTick) { takeoutOrders.filter { it.picked_up }.map { it.user_id }.toSet() }

    // Reloads the takeout orders of the current date
    fun refreshTakeoutUsers() {
        sc.launch {
            try {
                // Runs in the screen's scope and is not awaited, so callers continue before the
                // list arrives. On failure the previous list stays.
                takeoutOrders = repo.takeoutOrders(takeoutDate)
                pickTick++
            } catch (_: Exception) {}
        }
    }

    // Clearing after showSnackbar returns lets the same message text trigger the snackbar again.
    LaunchedEffect(sn) { sn?.let { sb.showSnackbar(it); menuVM.clearSnack() } }

    // Cleanup runs only after the user list has loaded, because the names it keeps come from that
    // list.
    LaunchedEffect(Unit) {
        menuVM.loadAll()
        allowedUsers = repo.getAllowedUsers()
        refreshTakeoutUsers()
        val currentName = user?.name.orEmpty()
        // Only super admins go on to cloud cleanup; a null user is checked as an empty name.
        if (!UserSession.isSuperAdmin(currentName)) return@LaunchedEffect
        val localNames = allowedUsers.map { it.name }.toSet()
        val cleanupResult = repo.cleanupCloudUsers(localNames)
        // The user list is reloaded only when cleanup removed at least one record.
        if (cleanupResult > 0) {
            allowedUsers = repo.getAllowedUsers()
            menuVM.showSnack("云端已清理${cleanupResult}条重复/过期记录")
        }
    }

    // Periodic refresh; super admins also clean up leftover cloud users
    LaunchedEffect(Unit) {
        // The first pass runs 30 seconds after entry. The loop ends when the screen leaves
        // composition and the effect is cancelled.
        while (true) {
            delay(30_000)
            allowedUsers = repo.getAllowedUsers()
            refreshTakeoutUsers()
            // Checked on every pass, so it follows the current user. Cleanup failures are ignored
            // and the loop continues.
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

    LaunchedEffect(takeoutDate) {
        // Fetches only when the cache holds another date, so returning to the screen on the same
        // date reuses the cached list without a request.
        if (savedTakeoutDate != takeoutDate) {
            try {
                val k = repo.takeoutOrders(takeoutDate)
                // The cache is written before the screen state, and only here; refreshTakeoutUsers
                // leaves savedTakeoutOrders unchanged.
                savedTakeoutOrders = k; savedTakeoutDate = takeoutDate
                takeoutOrders = k; pickTick++
            } catch (_: Exception) {}
        }
    }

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
        // Non-admins see only this notice; the form and the add-user dialog are never composed.
        return
    }

    val isOnline = SupabaseProvider.connected.collectAsState().value
    Scaffold(
        snackbarHost = { SnackbarHost(sb) },
        containerColor = Cream, contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { pv ->
        Column(
            Modifier.fillMaxSize().padding(pv).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                "${user?.name} (${if (isOnline) "在线" else "离线"})",
                fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Orange, fontFamily = FontFamily.SansSerif
            )

            // Dish entry: meal, category, name and the dates it is served on
            OutlinedTextField(value = meal, onValueChange = { meal = it }, singleLine = true, label = { Text("餐次") })
            categories.forEach { c ->
                TextButton(onClick = { cat = c }) { Text(if (cat == c) "✓ $c" else c) }
            }
            OutlinedTextField(value = dish, onValueChange = { dish = it }, singleLine = true, label = { Text("菜名") })
            wd.forEach { d ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = d in sel, onCheckedChange = { sel = if (it) sel + d else sel - d })
                    Text(d)
                }
            }
            // Needs a non-blank dish name and at least one date. Only the name is cleared, so the
            // meal, category and dates stay for the next dish.
            Button(onClick = {
                val dishName = dish.trim()
                if (dishName.isNotEmpty() && sel.isNotEmpty()) {
                    menuVM.addDish(sel.toList(), meal, cat, dishName)
                    dish = ""
                }
            }) { Text("添加菜品") }

            OutlinedButton(onClick = { excelPicker.launch("*/*") }) { Text("导入 Excel") }
            excelProgress?.let { Text(it.toString()) }

            // Allowed users with their takeout state for the current date
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Picked-up count over ordering users, e.g. 2 of 5 users have picked up → "2/5".
                Text("外卖 $takeoutDate: ${pickedUpUserIds.size}/${takeoutUserIds.size}", Modifier.weight(1f))
                TextButton(onClick = { refreshTakeoutUsers() }) { Text("刷新") }
                TextButton(onClick = { showAddUserDialog = true }) { Text("添加用户") }
            }
            // A user matches when u.id equals an order's user_id. Picked-up takes precedence over
            // an open takeout order.
            allowedUsers.forEach { u ->
                val state = when (u.id) {
                    in pickedUpUserIds -> "已取"
                    in takeoutUserIds -> "外卖"
                    else -> ""
                }
                Text("${u.name} $state")
            }
        }
    }

    if (showAddUserDialog) {
        // Declared inside the if, so the typed name is dropped whenever the dialog closes.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAddUserDialog = false; name = "" },
            title = { Text("添加用户") },
            text = {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    singleLine = true, label = { Text("用户名") }
                )
            },
            confirmButton = {
                Button(enabled = isOnline, onClick = {
                    val trimmedName = name.trim()
                    if (trimmedName.isNotEmpty()) {
                        // The dialog closes at once, before the add and reload finish. A blank
                        // name just closes it.
                        sc.launch {
                            repo.addAllowedUser("", trimmedName)
                            allowedUsers = repo.getAllowedUsers()
                            menuVM.showSnack("$trimmedName 已添加/更新")
                        }
                    }
                    showAddUserDialog = false; name = ""
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showAddUserDialog = false; name = "" }) { Text("取消") }
            }
        )
    }
}
