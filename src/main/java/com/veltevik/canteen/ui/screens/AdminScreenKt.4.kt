package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltevik.canteen.data.model.TakeoutOrder
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val Orange = Color(0xFFFF9800)

private fun refreshAllowedUsers(sc: CoroutineScope, repo: MenuRepo, menuVM: MenuVM, allowedUsers: MutableState<List<User>>) {
    sc.launch { loadAllowedUsers(repo, menuVM, allowedUsers) }
}

private fun openAddUserDialog(showAddUserDialog: MutableState<Boolean>) {
    showAddUserDialog.value = true
}

// Flips the packed state of the user's takeout order, if the user has one.
private fun takeoutPickedToggle(picked: Boolean, sc: CoroutineScope, takeoutOrders: MutableState<List<TakeoutOrder>>, u: User, repo: MenuRepo, menuVM: MenuVM, takeoutDate: State<String>, pickedUpTick: MutableIntState) {
    // Only the first order with this user's id is used. With none, the tap does nothing.
    val order = getTakeoutOrders(takeoutOrders).firstOrNull { it.user_id == u.id }
    if (order != null) {
        // The new state is the inverse of the one shown, so tapping a packed order unpacks it.
        sc.launch { togglePickedUp(repo, order, !picked, menuVM, sc, takeoutDate, takeoutOrders, pickedUpTick) }
    }
}

@Composable
private fun pickedIcon(picked: Boolean) {
    // Red means packed. The description names what a tap will do, not the current state.
    Icon(
        Icons.Default.Check,
        contentDescription = if (picked) "已打包-点击撤销" else "点击标记已打包",
        modifier = Modifier.size(22.dp),
        tint = if (picked) Color.Red else Color(0xFF4CAF50)
    )
}

private fun setUserAllowed(sc: CoroutineScope, repo: MenuRepo, u: User, menuVM: MenuVM) {
    sc.launch { setUserAllowedTask(repo, u, menuVM) }
}

private fun removeUserFromAllowed(sc: CoroutineScope, repo: MenuRepo, u: User, menuVM: MenuVM, user: State<User?>, allowedUsers: MutableState<List<User>>) {
    sc.launch { removeUserTask(repo, u, menuVM, user, allowedUsers) }
}

private fun getAddName(addName: MutableState<String>) = addName.value
private fun setAddName(addName: MutableState<String>, s: String) { addName.value = s }

// Closes the add-user dialog and clears the entered name.
private fun dismissAddUserDialog(showAddUserDialog: MutableState<Boolean>, addName: MutableState<String>) {
    setShowAddUserDialog(showAddUserDialog, false)
    setAddName(addName, "")
}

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

private fun submitAddUser(menuVM: MenuVM, isOnline: Boolean, sc: CoroutineScope, addName: MutableState<String>, repo: MenuRepo, allowedUsers: MutableState<List<User>>, showAddUserDialog: MutableState<Boolean>) {
    // Blank is checked before connectivity, so an empty name shows the name prompt even when
    // offline.
    if (getAddName(addName).isBlank()) { menuVM.showSnack("请输入姓名"); return }
    if (!isOnline) { menuVM.showSnack("离线模式无法添加用户"); return }
    // The name is trimmed once here and captured before launching, so edits to the field after
    // tapping do not change the name sent.
    val nameToAdd = getAddName(addName).trim()
    sc.launch { addUserTask(repo, nameToAdd, menuVM, allowedUsers, showAddUserDialog, addName) }
}

@Composable
private fun addUserButton(menuVM: MenuVM, isOnline: Boolean, sc: CoroutineScope, addName: MutableState<String>, repo: MenuRepo, allowedUsers: MutableState<List<User>>, showAddUserDialog: MutableState<Boolean>) {
    // isOnline is a plain Boolean, so it is a key: without it the cached handler would keep the
    // connectivity seen when it was built. The MutableState holders are read at tap time, so they
    // need no key.
    val onClick = remember(menuVM, isOnline, sc, repo) {
        { submitAddUser(menuVM, isOnline, sc, addName, repo, allowedUsers, showAddUserDialog) }
    }
    Button(onClick = onClick, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Orange)) { Text("添加", fontFamily = FontFamily.SansSerif) }
}

@Composable
private fun cancelButton(showAddUserDialog: MutableState<Boolean>, addName: MutableState<String>) {
    // With no keys, the handler keeps the state holders from the first composition and writes
    // through them at tap time.
    val onClick = remember { { setShowAddUserDialog(showAddUserDialog, false); setAddName(addName, "") } }
    TextButton(onClick = onClick) { Text("取消", color = Color.Gray, fontFamily = FontFamily.SansSerif) }
}
