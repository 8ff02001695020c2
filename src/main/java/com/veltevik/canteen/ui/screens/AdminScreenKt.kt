package com.veltevik.canteen.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM
import com.veltevik.canteen.ui.viewmodels.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    excelPicker: ManagedActivityResultLauncher<String, Uri?>,
    excelProgressState: State<Pair<String, Int>?>,
    mealState: MutableState<Long>,
    dishState: MutableState<String>,
    catState: MutableState<String>,
    categoriesState: State<Set<String>>,
    wdState: State<Int>,
    selState: MutableState<Long>,
    allowedUsersState: MutableState<List<User>>,
    takeoutUserIds: Set<String>,
    pickedUpUserIds: Set<String>,
    takeoutDateState: State<String>,
    showAddUserDialogState: MutableState<Boolean>,
    takeoutOrdersState: MutableState<List<TakeoutOrderItem>>,
    pickedUpTickState: MutableIntState,
    pad: PaddingValues
) {
    // verticalScroll comes last, so the outer padding, status bar inset and 16dp side margins stay
    // fixed and only the content inside them scrolls.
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
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
        Spacer(Modifier.height(2.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
    // The offline label follows isOnline only; the controls below are still shown when offline.
    val isOfflineAdmin = !isOnline
    Text(if (isOfflineAdmin) "管理后台(离线)" else "管理后台", fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color.DarkGray, fontFamily = FontFamily.SansSerif)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no user, the name falls back to an empty string for both the role check and
                // the label.
                Text(
                    if (UserSession.isSuperAdmin(userState.value?.name ?: "")) "管理员" else userState.value?.name ?: "",
                    fontSize = 13.sp, color = Color.Gray, fontFamily = FontFamily.SansSerif
                )
                Spacer(Modifier.width(4.dp))
                TextButton(onClick = { UserSession.logout() }, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("退出", fontSize = 13.sp) }
            }
        }

        // 添加用户（仅超级管理员可见，输入框直接集成在页面中）
        if (UserSession.isSuperAdmin(userState.value?.name ?: "")) {
            // This state is remembered only while the super-admin branch is composed. If the
            // current user stops being super admin, an open form and its typed text are lost.
            var isAddingUser by remember { mutableStateOf(false) }
            var userNameInput by remember { mutableStateOf("") }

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
                        // A blank or whitespace-only name does nothing and leaves the form open.
                        // Non-blank names are stored trimmed.
                        Button(
                            onClick = {
                                val trimmed = userNameInput.trim()
                                if (trimmed.isNotBlank()) {
                                    // The launch returns at once, so the form clears and closes
                                    // before addUser finishes. loadMyInfo must stay after addUser
                                    // inside the coroutine so the refresh sees the new user.
                                    scope.launch {
                                        repo.addUser(trimmed)
                                        // With no user, an empty id is passed.
                                        menuVM.loadMyInfo(userState.value?.id ?: "")
                                    }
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
                        // Closes the form only and does not touch userNameInput.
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
                TextButton(
                    onClick = {
                        if (UserSession.isSuperAdmin(userState.value?.name ?: "")) {
                            // Cancel keeps the typed text, so it is cleared here when the form is
                            // reopened.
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
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            excelSection(
                excelPicker, excelProgressState, menuVM,
                mealState, dishState, catState, categoriesState, wdState, selState
            )
        }

        // ★ 打包点餐人数 + 已取餐人数
        val visibleUserIds = remember(allowedUsersState.value) {
            // Dedupe by name keeps only the first user with each name, so a later user sharing
            // that name drops out of the count even if their id has a takeout order. The
            // "sample_admin" entry is excluded. This is recomputed only when a new list object is
            // assigned to allowedUsersState.
            allowedUsersState.value
                .distinctBy { it.name }
                .filter { it.name != "sample_admin" }
                .map { it.id }
                .toSet()
        }
        // 已点打包但尚未取餐的人数
        val pendingCount = visibleUserIds.count { it in takeoutUserIds && it !in pickedUpUserIds }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFC55910))
        ) {
            takeoutSection(pendingCount, takeoutDateState)
        }

        // ★ 已取餐人员 + 添加点餐人员
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFE8EAF6)),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            // Both state holders are passed, not their values, so pickupSection can read and
            // update the user list, takeout orders and pickup tick itself.
            pickupSection(isOnline, pickedUpUserIds, scope, repo, menuVM, allowedUsersState, showAddUserDialogState, takeoutOrdersState, pickedUpTickState, takeoutUserIds, userState, takeoutDateState)
        }

        Spacer(Modifier.height(16.dp))
    }
}
