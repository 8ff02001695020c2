package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltevik.canteen.data.model.TakeoutOrder
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM
import com.veltevik.canteen.ui.viewmodels.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This part of the file holds the user-management card content: the header with its
// actions, the online or offline notice, and the list of users with their phone,
// remark, takeout and admin controls.
@Composable
fun AdminCardContent(
    isOnline: Boolean,
    pickedUpUserIds: Set<String>,
    scope: CoroutineScope,
    repo: MenuRepo,
    menuVM: MenuVM,
    allowedUsersState: MutableState<List<User>>,
    showAddUserDialogState: MutableState<Boolean>,
    takeoutOrdersState: MutableState<List<TakeoutOrder>>,
    pickedUpTickState: MutableIntState,
    takeoutUserIds: Set<String>,
    userState: State<User?>,
    takeoutDateState: State<String>
) {
    val allowedUsers = allowedUsersState
    val takeoutOrders = takeoutOrdersState
    val pickedUpTick = pickedUpTickState
    val takeoutDate = takeoutDateState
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
                TextButton(
                    onClick = {
                        scope.launch {
                            // On failure nothing changes and the current list stays as it was.
                            val result = repo.getAllowedUsers()
                            result.onSuccess { users ->
                                allowedUsers.value = users
                                // The same fetched list goes to the view model so both copies
                                // match after a sync.
                                menuVM.setAllowedUsers(users)
                            }
                        }
                    }
                ) { Text("实时同步", fontSize = 13.sp, fontFamily = FontFamily.SansSerif) }
                Button(
                    onClick = { showAddUserDialogState.value = true },
                    modifier = Modifier.height(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFEEFCE))
                ) { Text("+ 新增用户", fontSize = 13.sp, fontFamily = FontFamily.SansSerif) }
            }
        }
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

        // Only an empty fetched list shows this text; a list holding only filtered-out users shows
        // nothing.
        if (allowedUsers.value.isEmpty()) {
            Text("暂无用户", color = Color.Gray, fontSize = 13.sp, fontFamily = FontFamily.SansSerif)
        } else {
            // 创建 user_id -> remark 映射
            val takeoutRemarkMap = remember(takeoutOrders.value) {
                // associate keeps the last order for a user_id that appears more than once, and
                // empty remarks are dropped, so a missing key means no remark to show.
                takeoutOrders.value.associate { it.user_id to it.remark }.filter { it.value.isNotEmpty() }
            }

            // 用户排序：先外卖未取，再外卖已取，最后非外卖（pickedUpUserIds 加入 remember key 以便重算）
            val sortedUsers = remember(allowedUsers.value, takeoutOrders.value, pickedUpUserIds, pickedUpTick.intValue) {
                // 构建 user_id -> created_at 映射（下单时间）
                val createdAtMap = takeoutOrders.value.associate { it.user_id to it.created_at }
                // distinctBy keeps only the first user for each name, so two accounts sharing a
                // name show as one row. hidden_superuser is never listed, so this list can be
                // empty even when allowedUsers is not.
                val uniqueUsers = allowedUsers.value.distinctBy { it.name }.filter { it.name != "hidden_superuser" }
                // 外卖用户（按下单时间早→晚排序，先提先走）
                val (takeoutUsers, nonTakeoutUsers) = uniqueUsers.partition { takeoutUserIds.contains(it.id) }
                // 外卖未取
                val notPickedUp = takeoutUsers.filter { !pickedUpUserIds.contains(it.id) }
                .sortedBy { createdAtMap[it.id] }
                // 外卖已取
                val pickedUp = takeoutUsers.filter { pickedUpUserIds.contains(it.id) }
                    .sortedBy { createdAtMap[it.id] }

            // 非外卖用户
            val nonTakeout = nonTakeoutUsers

            // Order is takeout not picked up, then takeout picked up, then everyone else. sortedBy
            // is stable and puts a null created_at first, so takeout users with no order time lead
            // their group and non-takeout users keep their fetched order.
            notPickedUp + pickedUp + nonTakeout
        }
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
                            Text(
                                user.name + "  ",
                                fontSize = 14.sp,
                                fontFamily = FontFamily.SansSerif
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = if (user.role == "admin") "[管理]" else "[员工]",
                                    color = Color.Gray,
                                    fontSize = 14.sp,
                                    fontFamily = FontFamily.SansSerif
                                )
                                // 外卖用户显示打勾按钮（绿色=未取，灰色=已取）
                                if (takeoutUserIds.contains(user.id)) {
                                    // Picked-up state comes from the passed-in set, not from
                                    // takeoutOrders, so the icon changes only once the caller
                                    // updates that set.
                                    val isPickedUp = pickedUpUserIds.contains(user.id)
                                    IconButton(
                                        onClick = {
                                            scope.launch {
                                                // isPickedUp is read when the row is composed, so a
                                                // tap writes the opposite of what the icon shows at
                                                // that moment.
                                                val newState = !isPickedUp
                                                val displayDate = takeoutDate.value
                                                val updatePayload = mapOf("picked_up" to newState)
                                                // 同时尝试按 future_date 和 order_date 更新
                                                repo.updateTakeoutOrder(user.id, displayDate, updatePayload)
                                                // Only the future_date update's result decides the
                                                // local change below; the order_date update runs
                                                // first and its result is ignored, so a row flips
                                                // only when the future_date update succeeds.
                                                val result = repo.updateTakeoutOrderByFutureDate(user.id, displayDate, updatePayload)
                                                result.onSuccess {
                                                    // Every order of this user takes the new picked_up
                                                    // value, not just the one for the shown date.
                                                    takeoutOrders.value = takeoutOrders.value.map {
                                                        if (it.user_id == user.id) it.copy(picked_up = newState) else it
                                                    }
                                                    // Bumping the tick changes a key of the sortedUsers
                                                    // remember, so the list re-sorts even when
                                                    // pickedUpUserIds is still the same set.
                                                    pickedUpTick.value++
                                                }
                                            }
                                        },
                                        modifier = Modifier.size(32.dp)
                                    ) {
                                        Icon(
                                            imageVector = if (isPickedUp) Icons.Default.Done else Icons.Default.Check,
                                            contentDescription = if (isPickedUp) "已取餐" else "未取餐",
                                            tint = if (isPickedUp) Color(0xFF888888) else Color(0xFF4CAF50)
                                        )
                                    }
                                }
                            }
                        }
                        // Demote and delete appear only when the signed-in name is a super admin
                        // and the row is not one; with no signed-in user the empty name is checked
                        // instead.
                        if (UserSession.isSuperAdmin(userState.value?.name.orEmpty()) && !UserSession.isSuperAdmin(user.name)) {
                            if (user.role == "admin") {
                                IconButton(
                                    onClick = {
                                        scope.launch {
                                            menuVM.demoteAdmin(user.id)
                                        }
                                    },
                                    modifier = Modifier.size(22.dp)
                                ) { Icon(Icons.Default.ArrowDownward, contentDescription = "降级", modifier = Modifier.size(16.dp), tint = Color(0xFFFF9800)) }
                            }
                            IconButton(
                                onClick = {
                                    scope.launch {
                                        menuVM.deleteUser(user.id)
                                        // The list is refetched after deletion; if the fetch fails
                                        // the deleted user stays on screen.
                                        val result = repo.getAllowedUsers()
                                        // A viewer whose role is admin gets only staff rows back
                                        // here, while the sync button stores every user.
                                        result.onSuccess { users ->
                                            allowedUsers.value = if (userState.value?.role == "admin") {
                                                users.filter { it.role == "staff" }
                                            } else {
                                                users
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.size(26.dp)
                            ) { Icon(Icons.Default.Delete, contentDescription = "删除", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) }
                        }
                    }
                    if (user.phone.isNotEmpty()) {
                        Text(
                            text = user.phone,
                            modifier = Modifier.padding(start = 2.dp),
                            color = Color.Gray,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.SansSerif
                        )
                    }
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
                    // A divider goes between rows only, never after the last one.
                    if (index < sortedUsers.size - 1) {
                        HorizontalDivider()
                    }
                }
            }
    }
}
}

private val Orange = Color(0xFFFF9800)
