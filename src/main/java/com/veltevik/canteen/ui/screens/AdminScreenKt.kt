/*
 * Builds the canteen admin page in Compose from state that the caller owns: a header with phone
 * editing and logout, an inline add-user form for the super admin, a card for publishing menus and
 * importing Excel files, a count of pending takeout orders, and a user list with pickup, demote,
 * device-reset and delete actions. The composables only read the State objects they are given and
 * write to them. Work that reaches the repository or view model runs in coroutines on the passed
 * scope. Most of these launches return at once, so a list refresh is done by the launched helpers
 * rather than on the click path. The add-user dialog is driven by showAddUserDialogState, which
 * the list header sets and the dialog buttons clear.
 */
package com.veltevik.canteen.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltevik.canteen.data.model.TakeoutOrder
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM
import com.veltevik.canteen.ui.viewmodels.UserSession
import com.veltevik.canteen.util.DateUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accent color shared by the meal toggles, confirm buttons, filter chips, progress bar, demote
 * icon and remark text.
 */
private val Orange = Color(0xFFFF9800)

// Main content of the admin screen: the scrollable column with its title, the
// user header, the add-user controls and the summary cards.
@Composable
fun AdminScreenContent(
    userState: State<User?>,
    isOnline: Boolean,
    scope: CoroutineScope,
    repo: MenuRepo,
    menuVM: MenuVM,
    excelPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    excelProgressState: State<Float>,
    mealState: MutableState<String>,
    dishState: MutableState<String>,
    catState: MutableState<String>,
    categoriesState: State<List<String>>,
    wdState: State<List<String>>,
    selState: MutableState<Set<String>>,
    allowedUsersState: MutableState<List<User>>,
    takeoutUserIds: Set<String>,
    pickedUpUserIds: Set<String>,
    takeoutDateState: State<String>,
    showAddUserDialogState: MutableState<Boolean>,
    takeoutOrdersState: MutableState<List<TakeoutOrder>>,
    pickedUpTickState: MutableIntState,
    pad: PaddingValues
) {
    // Both phone-edit states are remembered here, so they survive recomposition but reset once
    // this content leaves the composition; the helpers below read and write them.
    val editPhone = remember { mutableStateOf(false) }
    val newPhone = remember { mutableStateOf("") }
    // Modifier order matters: the scaffold padding is applied first, then the status bar inset,
    // then 16dp side margins, and only then the scroll. The insets therefore stay fixed while the
    // whole page scrolls as one column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(pad)
            .statusBarsPadding()
            .padding(start = 16.dp, end = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "职工食堂欢迎您",
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            color = Orange,
            fontFamily = FontFamily.SansSerif,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(2.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
    // The header label gains an offline suffix only when isOnline is false. It does not depend on
    // who is signed in.
    Text(if (!isOnline) "管理后台(离线)" else "管理后台", fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color.DarkGray, fontFamily = FontFamily.SansSerif)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A super admin sees a fixed role label instead of their own name. A null user
                // becomes an empty string both for the check and for the shown text.
                Text(
                    if (UserSession.isSuperAdmin(userState.value?.name ?: "")) "管理员" else userState.value?.name ?: "",
                    fontSize = 13.sp, color = Color.Gray, fontFamily = FontFamily.SansSerif
                )
                Spacer(Modifier.width(4.dp))
                // Hands the edit flag, the current user and the draft phone to startEdit, which
                // opens the edit row below.
                TextButton(onClick = { startEdit(editPhone, userState, newPhone) }, contentPadding = PaddingValues(horizontal = 8.dp), content = ComposableSingletonsAdminScreenKt.changePhoneButtonLabel)
                TextButton(onClick = { UserSession.logout() }, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("退出", fontSize = 13.sp) }
            }
        }

        // 修改本人电话号码
        if (readEditPhone(editPhone)) {
            // Phone draft field with a phone keypad and a single line. Its value and edits go
            // through readNewPhone and onNewPhoneChange rather than the state directly.
            OutlinedTextField(
                value = readNewPhone(newPhone),
                onValueChange = { onNewPhoneChange(newPhone, it) },
                label = ComposableSingletonsAdminScreenKt.newPhoneFieldLabel,
                placeholder = ComposableSingletonsAdminScreenKt.newPhoneFieldPlaceholder,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            // Save hands the scope, the draft, the repository, the view model and both flags to
            // submitPhone; cancel only calls hideEditPhone with the flag.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { submitPhone(scope, newPhone, repo, menuVM, userState, editPhone) },
                    colors = ButtonDefaults.buttonColors(containerColor = Orange), content = ComposableSingletonsAdminScreenKt.savePhoneButtonLabel)
                OutlinedButton(onClick = { hideEditPhone(editPhone) }, content = ComposableSingletonsAdminScreenKt.cancelPhoneButtonLabel)
            }
        }

        // 添加用户（仅超级管理员可见，输入框直接集成在页面中）
        if (UserSession.isSuperAdmin(userState.value?.name ?: "")) {
            // These states are remembered inside the super-admin branch. If the signed-in user
            // stops being a super admin, the branch leaves the composition and the form's open
            // flag and text are discarded.
            var isAddingUser by remember { mutableStateOf(false) }
            // The state object is kept as a val so it can be passed to addAllowedUser, while the
            // delegated var below gives short reads and writes inside this block.
            val userNameInputState = remember { mutableStateOf("") }
            var userNameInput by userNameInputState

            // While adding, an inline name field and two equal-width buttons replace the add link;
            // otherwise only the link is shown.
            if (isAddingUser) {
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // 姓名输入框
                    OutlinedTextField(
                        value = userNameInput,
                        onValueChange = { userNameInput = it },
                        placeholder = { Text("请输入姓名", fontSize = 20.sp, color = Color.Gray, fontFamily = FontFamily.SansSerif) },
                        label = { Text("用户姓名", fontSize = 17.sp, fontFamily = FontFamily.SansSerif) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().height(72.dp),
                        textStyle = LocalTextStyle.current.copy(fontSize = 18.sp, fontFamily = FontFamily.SansSerif)
                    )
                    Spacer(Modifier.height(6.dp))
                    // 确认 + 取消: 1:1 等分
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The name is trimmed before the blank check, so input such as "  abc  "
                        // is added as "abc" and input of only spaces does nothing.
                        Button(
                            onClick = {
                                val trimmed = userNameInput.trim()
                                if (trimmed.isNotBlank()) {
                                    // The launch returns at once, so the form clears and closes
                                    // before the add finishes; addAllowedUser reloads the user
                                    // list after the add, so the refresh sees the new user.
                                    scope.launch {
                                        addAllowedUser(repo, trimmed, menuVM, allowedUsersState, showAddUserDialogState, userNameInputState)
                                    }
                                    // Clearing and closing here happen right after the launch,
                                    // without waiting for the add to succeed.
                                    userNameInput = ""
                                    isAddingUser = false
                                }
                            },
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Orange)
                        ) {
                            Text("确认", fontSize = 20.sp, fontFamily = FontFamily.SansSerif)
                        }
                        // Cancel only closes the form and keeps the typed text. The text is
                        // cleared when the form is next opened from the add link.
                        OutlinedButton(
                            onClick = { isAddingUser = false },
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text("取消", fontSize = 20.sp, fontFamily = FontFamily.SansSerif)
                        }
                    }
                }
            } else {
                // The click checks the super-admin status again against the current user value at
                // tap time before opening the form.
                TextButton(
                    onClick = {
                        if (UserSession.isSuperAdmin(userState.value?.name ?: "")) {
                            userNameInput = ""
                            isAddingUser = true
                        }
                    },
                    contentPadding = PaddingValues(0.dp)
                ) { Text("添加用户", fontSize = 18.sp) }
            }
        }

        // ★ Excel 导入 + 手动录入
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = OrangeAccentBg),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            // Called inside the Card's column scope because excelSection is a ColumnScope
            // extension. All publish and import state comes from the caller.
            excelSection(
                mealState, dishState, catState, categoriesState, wdState, selState,
                menuVM, excelProgressState, excelPicker
            )
        }

        // ★ 打包点餐人数 + 已取餐人数
        val visibleUserIds = remember(allowedUsersState.value) {
            // Recomputed only when the user list changes. distinctBy keeps the first user of each
            // name, so two entries named "A" with ids 1 and 2 leave only id 1. Users named
            // "sample_admin" are then dropped.
            allowedUsersState.value
                .distinctBy { it.name }
                .filter { it.name != "sample_admin" }
                .map { it.id }
                .toSet()
        }
        // 已点打包但尚未取餐的人数
        val pendingCount = visibleUserIds.count { it in takeoutUserIds && it !in pickedUpUserIds }
        // Dark orange card; takeoutSection draws white text on it.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFC55910))
        ) {
            // The takeout date is passed as a State, so it is read inside takeoutSection when that
            // section composes.
            takeoutSection(pendingCount, takeoutDateState)
        }

        // ★ 已取餐人员 + 添加点餐人员
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFE8EAF6)),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            // Receives the scope, the repository and every list state, because its buttons reload
            // users and orders themselves.
            pickupSection(isOnline, pickedUpUserIds, scope, repo, menuVM, allowedUsersState, showAddUserDialogState, takeoutOrdersState, pickedUpTickState, takeoutUserIds, userState, takeoutDateState)
        }

        // Bottom space so the last card is not flush with the end of the scroll area.
        Spacer(Modifier.height(16.dp))
    }

    // 增加管理员：姓名输入，首次登录时绑定电话
    if (showAddUserDialogState.value) {
        // The draft name is remembered only while the dialog is shown, so each new opening starts
        // empty. Dismiss and cancel also clear it explicitly.
        val addName = remember { mutableStateOf("") }
        // Tapping outside goes through dismissAddUserDialog. The confirm button does the
        // validation, so the dialog itself never checks the name.
        AlertDialog(
            onDismissRequest = { dismissAddUserDialog(showAddUserDialogState, addName) },
            title = ComposableSingletonsAdminScreenKt.addAdminDialogTitle,
            text = { addNameContent(addName) },
            confirmButton = { addUserButton(menuVM, isOnline, scope, addName, repo, allowedUsersState, showAddUserDialogState) },
            dismissButton = { cancelButton(showAddUserDialogState, addName) }
        )
    }
}

// The pending-takeout card: orders of the takeout date not yet picked up.
@Composable
private fun takeoutSection(pendingCount: Int, takeoutDate: State<String>) {
    // The caption is the short weekday of the takeout date from DateUtils, in slightly translucent
    // white.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text("${DateUtils.toShortWeekday(takeoutDate.value)} 外带待取", color = Color.White.copy(alpha = 0.9f),
            fontSize = 13.sp, fontFamily = FontFamily.SansSerif)
        // Large bold count followed by the portion unit; zero is shown as is.
        Text("$pendingCount 份", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif)
    }
}


/**
 * The meal, dish, category and date selections are all hoisted, so they outlive this section; only
 * the dropdown and add-category flags are local.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.excelSection(
    meal: MutableState<String>,
    dish: MutableState<String>,
    cat: MutableState<String>,
    categories: State<List<String>>,
    wd: State<List<String>>,
    sel: MutableState<Set<String>>,
    menuVM: MenuVM,
    excelProgress: State<Float>,
    excelPicker: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    // 发布菜谱主卡片
    Column(
        Modifier
            .padding(14.dp), Arrangement.Top, Alignment.Start
    ) {
        // Title of the publish card.
        Text("发布菜谱", fontSize = 18.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif)
        Spacer(Modifier.height(8.dp))

        // Two mutually exclusive meal buttons. The one matching meal.value is orange with white
        // text and the other is grey. The only values written are "breakfast" and "lunch".
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Setting meal only switches the highlight and the publish label. Nothing is sent
            // until publish.
            Button(
                onClick = { meal.value = "breakfast" },
                modifier = Modifier.height(40.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (meal.value == "breakfast") Orange else Color(0xFFE0E0E0)
                )
            ) {
                Text(
                    "早餐",
                    fontSize = 16.sp,
                    fontFamily = FontFamily.SansSerif,
                    textAlign = TextAlign.Center,
                    color = if (meal.value == "breakfast") Color.White else Color.DarkGray
                )
            }

            // Same layout as the breakfast button, keyed on "lunch".
            Button(
                onClick = { meal.value = "lunch" },
                modifier = Modifier.height(40.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (meal.value == "lunch") Orange else Color(0xFFE0E0E0)
                )
            ) {
                Text(
                    "午餐",
                    fontSize = 16.sp,
                    fontFamily = FontFamily.SansSerif,
                    textAlign = TextAlign.Center,
                    color = if (meal.value == "lunch") Color.White else Color.DarkGray
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        // Multi-line dish field showing up to 8 lines. Each line later becomes a separate dish
        // entry on publish.
        OutlinedTextField(
            value = dish.value,
            onValueChange = { dish.value = it },
            label = { Text("菜名") },
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(fontSize = 16.sp, fontFamily = FontFamily.SansSerif),
            maxLines = 8,
            minLines = 1
        )

        Spacer(Modifier.height(10.dp))

        // 菜品类别下拉
        val catMenuExpanded = remember { mutableStateOf(false) }
        // Controls whether the add-category row below is visible.
        val searchOpen = remember { mutableStateOf(false) }
        // Draft text for a new category. It is cleared on a successful add or when the row is
        // closed.
        val searchText = remember { mutableStateOf("") }

        Text("菜品类别：", color = Color.Gray, fontSize = 14.sp, fontFamily = FontFamily.SansSerif)
        Spacer(Modifier.height(4.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text field is read-only, so a category can only come from the dropdown or the
            // add row. menuAnchor ties the menu position to the field.
            ExposedDropdownMenuBox(
                expanded = catMenuExpanded.value,
                onExpandedChange = { catMenuExpanded.value = it },
                modifier = Modifier.weight(1f)
            ) {
                TextField(
                    value = cat.value,
                    onValueChange = {},
                    label = { Text("选择或添加类别") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = catMenuExpanded.value) },
                    readOnly = true,
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    textStyle = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.SansSerif)
                )

                // One item per entry in categories. Picking an item sets cat and closes the menu.
                ExposedDropdownMenu(
                    expanded = catMenuExpanded.value,
                    onDismissRequest = { catMenuExpanded.value = false }
                ) {
                    categories.value.forEach { c ->
                        DropdownMenuItem(
                            text = { Text(c, fontSize = 14.sp, fontFamily = FontFamily.SansSerif) },
                            onClick = {
                                cat.value = c
                                catMenuExpanded.value = false
                            }
                        )
                    }
                }
            }

            // Toggles the add-category row; a second tap hides it again without clearing its text.
            IconButton(
                onClick = { searchOpen.value = !searchOpen.value },
                modifier = Modifier.size(60.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "搜索/添加类别",
                    modifier = Modifier.size(40.dp)
                )
            }
        }

        if (searchOpen.value) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = searchText.value,
                    onValueChange = { searchText.value = it },
                    label = { Text("新类别") },
                    modifier = Modifier.weight(1f).height(64.dp),
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, fontFamily = FontFamily.SansSerif),
                    singleLine = true
                )
                // The draft is trimmed before the empty check. Empty input shows a toast.
                // Otherwise addCategory's Boolean decides between selecting the new category (then
                // clearing and closing the row) and a failure toast.
                Button(
                    onClick = {
                        val c = searchText.value.trim()
                        if (c.isNotEmpty()) {
                            if (menuVM.addCategory(c)) {
                                cat.value = c
                                searchText.value = ""
                                searchOpen.value = false
                            } else ToastHelper.showToast("添加类别失败")
                        } else ToastHelper.showToast("请输入类别")
                    },
                    modifier = Modifier.height(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Orange)
                ) {
                    Icon(Icons.Default.Add, null)
                }
                // Closing the row also clears its draft, unlike the toggle button above.
                IconButton(
                    onClick = {
                        searchOpen.value = false
                        searchText.value = ""
                    },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(Icons.Default.Close, null)
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // A negative progress means no import is running
        val isImporting = excelProgress.value >= 0f
        // Opens the file picker for both the legacy and the OpenXML spreadsheet MIME types. It is
        // disabled while a progress value of 0 or more is present.
        Button(
            onClick = {
                excelPicker.launch(
                    arrayOf(
                        "application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    )
                )
            },
            modifier = Modifier.fillMaxWidth().height(44.dp),
            enabled = !isImporting,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF217346))
        ) {
            // While importing, the percentage is truncated by toInt: 0.42 shows 42%, and 0.999
            // shows 99%.
            Text(
                if (isImporting) "解析中… ${(excelProgress.value * 100).toInt()}%" else "导入 Excel 菜谱",
                fontSize = 16.sp,
                fontFamily = FontFamily.SansSerif,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
        // The bar and its spacer exist only during an import and read the same progress value as
        // the button label.
        if (isImporting) {
            Spacer(Modifier.height(6.dp))
            LinearProgressIndicator(
                progress = { excelProgress.value },
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = Orange,
                trackColor = Color(0xFFE0E0E0)
            )
        }

        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(Modifier.height(8.dp))

        Text("选择发布日期（可多选）：", color = Color.Gray, fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif)
        Spacer(Modifier.height(4.dp))

        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            Arrangement.spacedBy(4.dp), Alignment.Top
        ) {
            // Dates are compared as strings against today, so past dates are hidden only when the
            // date text sorts in calendar order.
            wd.value
                .filter { it >= DateUtils.today() }
                .forEach { d ->
                    FilterChip(
                        selected = sel.value.contains(d),
                        onClick = {
                            sel.value = sel.value.toMutableSet().apply { if (!add(d)) remove(d) }
                        },
                        modifier = Modifier.height(30.dp),
                        label = {
                            Text(
                                if (d == DateUtils.today()) "今天"
                                else DateUtils.toShortWeekday(d).substringAfter("周"),
                                fontSize = 11.sp,
                                lineHeight = 18.sp,
                                textAlign = TextAlign.Center,
                                fontFamily = FontFamily.SansSerif
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Orange,
                            selectedLabelColor = Color.White
                        )
                    )
                }
        }

        // Space before the publish button.
        Spacer(Modifier.height(14.dp))

        // 发布按钮
        Button(
            onClick = {
                if (dish.value.isBlank() || sel.value.isEmpty()) {
                    // The dish and date check comes before the category check, so a form missing
                    // both shows only this first toast.
                    ToastHelper.showToast("请填菜名并至少选一天")
                    return@Button
                }
                if (cat.value.isBlank()) {
                    // A blank category stops the publish even when a dish and dates are present.
                    ToastHelper.showToast("请选择或添加类别")
                    return@Button
                }
                // One dish per line; the view model reports the outcome in its snack.
                menuVM.publishMenus(dish.value.lines(), meal.value, sel.value, cat.value.trim())
                dish.value = ""
                cat.value = "其他"
                sel.value = emptySet()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(16.dp),
                    ambientColor = BrandGreen.copy(alpha = 0.25f),
                    spotColor     = BrandGreen.copy(alpha = 0.35f)
                ),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BrandGreen)
        ) {
            // The label shows the chosen meal and the number of selected days, for example three
            // days when three chips are on. Any meal value other than "breakfast" is labelled as
            // lunch.
            Text(
                "立即发布${if (meal.value == "breakfast") "早餐" else "午餐"}（${sel.value.size}天）",
                fontSize = 16.sp,
                fontFamily = FontFamily.SansSerif,
                textAlign = TextAlign.Center,
                color = Color.White,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

// The user-management card content: the header with its actions, the online or offline
// notice, and the list of users with their phone, remark, takeout and admin controls.
@Composable
fun pickupSection(
    isOnline: Boolean,
    pickedUpUserIds: Set<String>,
    scope: CoroutineScope,
    repo: MenuRepo,
    menuVM: MenuVM,
    allowedUsers: MutableState<List<User>>,
    showAddUserDialogState: MutableState<Boolean>,
    takeoutOrders: MutableState<List<TakeoutOrder>>,
    pickedUpTick: MutableIntState,
    takeoutUserIds: Set<String>,
    userState: State<User?>,
    takeoutDate: State<String>
) {
    // The header, status notes and user list all sit in one padded column inside the caller's
    // card.
    Column(modifier = Modifier.padding(14.dp)) {
        // Header: 用户管理 + 实时同步 + 新增用户
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("用户管理", fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Starts a reload through refreshAllowedUsers and returns before it finishes.
                TextButton(
                    onClick = { refreshAllowedUsers(scope, repo, menuVM, allowedUsers) }
                ) { Text("实时同步", fontSize = 13.sp, fontFamily = FontFamily.SansSerif) }
                // Opens the dialog even while offline; the offline case is rejected later in
                // submitAddUser.
                Button(
                    onClick = { showAddUserDialogState.value = true },
                    modifier = Modifier.height(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFEEFCE))
                ) { Text("+ 新增用户", fontSize = 13.sp, fontFamily = FontFamily.SansSerif) }
            }
        }
        // Only one status line is shown: green when online, red when offline.
        if (isOnline) {
            Text(
                "修改实时同步到云端",
                color = Color(0xFF2E7D32),
                fontSize = 11.sp,
                fontFamily = FontFamily.SansSerif
            )
        } else {
            Text(
                "离线模式 - 无法添加用户",
                color = Color(0xFFC62828),
                fontSize = 11.sp,
                fontFamily = FontFamily.SansSerif
            )
        }

        Text(
            text = "用户首次登录时绑定电话号码",
            color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.SansSerif
        )
        Spacer(modifier = Modifier.height(6.dp))

        // With no users, neither the remark map nor the sorting is computed.
        if (allowedUsers.value.isEmpty()) {
            Text("暂无用户", color = Color.Gray, fontSize = 13.sp, fontFamily = FontFamily.SansSerif)
        } else {
            // 创建 user_id -> remark 映射
            val takeoutRemarkMap = remember(takeoutOrders.value) {
                // associate keeps the last order for each user_id, so a later order overrides an
                // earlier remark. Empty remarks are then dropped, so only non-empty remarks are
                // shown.
                takeoutOrders.value.associate { it.user_id to it.remark }.filter { it.value.isNotEmpty() }
            }

            // 用户排序：先外卖未取，再外卖已取，最后非外卖（pickedUpUserIds 加入 remember key 以便重算）
            val sortedUsers = remember(allowedUsers.value, takeoutOrders.value, pickedUpUserIds, pickedUpTick.intValue) {
                // 构建 user_id -> created_at 映射（下单时间）
                val createdAtMap = takeoutOrders.value.associate { it.user_id to it.created_at }
                // Here names are deduplicated the same way, first entry wins, but the excluded
                // name is "hidden_superuser". createdAtMap above also keeps the last order per
                // user.
                val uniqueUsers = allowedUsers.value.distinctBy { it.name }.filter { it.name != "hidden_superuser" }
                // 外卖用户（按下单时间早→晚排序，先提先走）
                val (takeoutUsers, nonTakeoutUsers) = uniqueUsers.partition { takeoutUserIds.contains(it.id) }
                // 外卖未取
                val notPickedUp = takeoutUsers.filter { !pickedUpUserIds.contains(it.id) }
                .sortedBy { createdAtMap[it.id] }
                // 外卖已取
                val pickedUp = takeoutUsers.filter { pickedUpUserIds.contains(it.id) }
                    .sortedBy { createdAtMap[it.id] }

            // Example: takeout users A (picked up) and B (not picked up) plus non-takeout C give
            // the order B, A, C.
            notPickedUp + pickedUp + nonTakeoutUsers
        }
            // Rows are separated by dividers, tested against the sorted list size, so no divider
            // follows the last row.
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                sortedUsers.forEachIndexed { index, user ->
                    Column {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Two trailing spaces keep a gap between the name and the role tag.
                            Text(
                                user.name + "  ",
                                fontSize = 14.sp,
                                fontFamily = FontFamily.SansSerif
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Any role other than "admin" is shown as the staff tag.
                                Text(
                                    text = if (user.role == "admin") "[管理]" else "[员工]",
                                    color = Color.Gray,
                                    fontSize = 14.sp,
                                    fontFamily = FontFamily.SansSerif
                                )
                                // 外卖用户显示打勾按钮（绿色=未取，灰色=已取）
                                if (takeoutUserIds.contains(user.id)) {
                                    // Read during composition; it selects the icon, its tint and
                                    // its description, and it is passed to the toggle.
                                    val isPickedUp = pickedUpUserIds.contains(user.id)
                                    IconButton(
                                        // isPickedUp is read when the row is composed, so a tap
                                        // writes the opposite of what the icon shows at that
                                        // moment; the list reloads once the cloud confirms it.
                                        onClick = { takeoutPickedToggle(isPickedUp, scope, takeoutOrders, user, repo, menuVM, takeoutDate, pickedUpTick) },
                                        modifier = Modifier.size(32.dp)
                                    ) {
                                        // Done in grey marks a picked-up order; Check in green
                                        // marks one still waiting.
                                        Icon(
                                            imageVector = if (isPickedUp) Icons.Default.Done else Icons.Default.Check,
                                            contentDescription = if (isPickedUp) "已取餐" else "未取餐",
                                            tint = if (isPickedUp) Color(0xFF888888) else Color(0xFF4CAF50)
                                        )
                                    }
                                }
                            }
                        }
                        // Controls appear only when the viewer is a super admin and the row's user
                        // is not one. A null viewer yields an empty name.
                        if (UserSession.isSuperAdmin(userState.value?.name.orEmpty()) && !UserSession.isSuperAdmin(user.name)) {
                            if (user.role == "admin") {
                                // demoteAdmin and the reload run in the same coroutine, one after
                                // the other, so the reload starts only once demoteAdmin has
                                // returned.
                                IconButton(
                                    onClick = {
                                        scope.launch {
                                            menuVM.demoteAdmin(user.id)
                                            allowedUsers.value = repo.getAllowedUsers()
                                        }
                                    },
                                    modifier = Modifier.size(22.dp)
                                ) { Icon(Icons.Default.ArrowDownward, contentDescription = "降级", modifier = Modifier.size(16.dp), tint = Orange) }
                                // Device reset is offered only on admin rows and goes through
                                // setUserAllowed.
                                IconButton(onClick = { setUserAllowed(scope, repo, user, menuVM) }, modifier = Modifier.size(22.dp),
                                    content = ComposableSingletonsAdminScreenKt.resetDeviceIcon)
                            }
                            IconButton(
                                // The list is reloaded after the delete, whatever its outcome.
                                onClick = { removeUserFromAllowed(scope, repo, user, menuVM, userState, allowedUsers) },
                                modifier = Modifier.size(26.dp)
                            ) { Icon(Icons.Default.Delete, contentDescription = "删除", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) }
                        }
                    }
                    // The phone line appears only once a number is stored.
                    if (user.phone.isNotEmpty()) {
                        Text(
                            text = user.phone,
                            modifier = Modifier.padding(start = 2.dp),
                            color = Color.Gray,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.SansSerif
                        )
                    }
                    // Shown only for users whose takeout order has a non-empty remark.
                    takeoutRemarkMap[user.id]?.let { remark ->
                        Text(
                            text = "备注：$remark",
                            modifier = Modifier.padding(start = 2.dp),
                            color = Orange,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.SansSerif
                        )
                    }
                    }
                    if (index < sortedUsers.size - 1) {
                        HorizontalDivider()
                    }
                }
            }
    }
}
}



/**
 * Fire-and-forget: the caller gets control back at once, and syncAllowedUsers writes into
 * allowedUsers later.
 */
private fun refreshAllowedUsers(sc: CoroutineScope, repo: MenuRepo, menuVM: MenuVM, allowedUsers: MutableState<List<User>>) {
    sc.launch { syncAllowedUsers(repo, menuVM, allowedUsers) }
}

/**
 * Sets only the dialog flag; the draft name is left as it is.
 */
private fun openAddUserDialog(showAddUserDialog: MutableState<Boolean>) {
    showAddUserDialog.value = true
}

// Flips the packed state of the user's takeout order, if the user has one.
private fun takeoutPickedToggle(picked: Boolean, sc: CoroutineScope, takeoutOrders: MutableState<List<TakeoutOrder>>, u: User, repo: MenuRepo, menuVM: MenuVM, takeoutDate: State<String>, pickedUpTick: MutableIntState) {
    // Uses the first order whose user_id matches. Without one the tap does nothing. The desired
    // state sent is the opposite of picked, and the scope itself is passed on as well.
    val order = takeoutOrdersValue(takeoutOrders).firstOrNull { it.user_id == u.id }
    if (order != null) {
        sc.launch { toggleTakeoutPickedUp(repo, order, !picked, menuVM, sc, takeoutDate, takeoutOrders, pickedUpTick) }
    }
}

/**
 * Check icon whose description and tint follow picked: red when picked, green otherwise.
 */
@Composable
private fun pickedIcon(picked: Boolean) {
    Icon(
        Icons.Default.Check,
        contentDescription = if (picked) "已打包-点击撤销" else "点击标记已打包",
        modifier = Modifier.size(22.dp),
        tint = if (picked) Color.Red else Color(0xFF4CAF50)
    )
}

/**
 * Launches resetDeviceBinding for the user and returns immediately; no list reload follows here.
 */
private fun setUserAllowed(sc: CoroutineScope, repo: MenuRepo, u: User, menuVM: MenuVM) {
    sc.launch { resetDeviceBinding(repo, u, menuVM) }
}

/**
 * Launches deleteAllowedUser with both the signed-in user and the list state, so that call can
 * reload the list itself.
 */
private fun removeUserFromAllowed(sc: CoroutineScope, repo: MenuRepo, u: User, menuVM: MenuVM, user: State<User?>, allowedUsers: MutableState<List<User>>) {
    sc.launch { deleteAllowedUser(repo, u, menuVM, user, allowedUsers) }
}

/**
 * Thin accessors so the dialog content and buttons read and write the draft name through one
 * place.
 */
private fun getAddName(addName: MutableState<String>) = addName.value
private fun setAddName(addName: MutableState<String>, s: String) { addName.value = s }

// Closes the add-user dialog and clears the entered name.
private fun dismissAddUserDialog(showAddUserDialog: MutableState<Boolean>, addName: MutableState<String>) {
    // The flag is cleared before the name, both through the shared setters.
    setShowAddUserDialog(showAddUserDialog, false)
    setAddName(addName, "")
}

/**
 * Dialog body: a hint line above a single-line name field bound to addName.
 */
@Composable
private fun addNameContent(addName: MutableState<String>) = Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    Text(
        "请输入姓名，用户首次登录时绑定电话号码",
        color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.SansSerif
    )
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = getAddName(addName),
        onValueChange = { setAddName(addName, it) },
        modifier = Modifier.fillMaxWidth(),
        textStyle = LocalTextStyle.current.copy(fontSize = 16.sp, fontFamily = FontFamily.SansSerif),
        label = { Text("姓名") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )
}

/**
 * The blank check runs before the online check, so "   " while offline reports the missing name.
 * The dialog is not closed here; its flag and draft are handed to addAllowedUser together with the
 * trimmed name.
 */
private fun submitAddUser(menuVM: MenuVM, isOnline: Boolean, sc: CoroutineScope, addName: MutableState<String>, repo: MenuRepo, allowedUsers: MutableState<List<User>>, showAddUserDialog: MutableState<Boolean>) {
    if (getAddName(addName).isBlank()) { menuVM.showSnack("请输入姓名"); return }
    if (!isOnline) { menuVM.showSnack("离线模式无法添加用户"); return }
    val nameToAdd = getAddName(addName).trim()
    sc.launch { addAllowedUser(repo, nameToAdd, menuVM, allowedUsers, showAddUserDialog, addName) }
}

@Composable
private fun addUserButton(menuVM: MenuVM, isOnline: Boolean, sc: CoroutineScope, addName: MutableState<String>, repo: MenuRepo, allowedUsers: MutableState<List<User>>, showAddUserDialog: MutableState<Boolean>) {
    // Rebuilt only when the view model, the online flag, the scope or the repository change. The
    // draft and the flag are MutableState objects read at tap time, so the current text is used
    // without keying on them.
    val onClick = remember(menuVM, isOnline, sc, repo) {
        { submitAddUser(menuVM, isOnline, sc, addName, repo, allowedUsers, showAddUserDialog) }
    }
    Button(onClick = onClick, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Orange)) { Text("添加", fontFamily = FontFamily.SansSerif) }
}

@Composable
private fun cancelButton(showAddUserDialog: MutableState<Boolean>, addName: MutableState<String>) {
    // Remembered once with no keys. It works through the captured state objects, so it keeps
    // clearing the same flag and draft for as long as those objects are the ones passed in.
    val onClick = remember { { setShowAddUserDialog(showAddUserDialog, false); setAddName(addName, "") } }
    TextButton(onClick = onClick) { Text("取消", color = Color.Gray, fontFamily = FontFamily.SansSerif) }
}
