package com.veltevik.canteen.ui.screens

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.MenuVM
import com.veltevik.canteen.ui.viewmodels.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable fun SnackbarContent(sb: SnackbarHostState) {
    SnackbarHost(sb)
}

fun logoutAction() { UserSession.logout() }
// Phone edit state accessors
fun readEditPhone(editPhone: MutableState<Boolean>) = editPhone.value
fun writeEditPhone(editPhone: MutableState<Boolean>, value: Boolean) { editPhone.value = value }
fun readNewPhone(newPhone: MutableState<String>) = newPhone.value
fun writeNewPhone(newPhone: MutableState<String>, value: String) { newPhone.value = value }
fun onNewPhoneChange(newPhone: MutableState<String>, it: String) { writeNewPhone(newPhone, it) }

// Coroutine body launched after a new phone number is submitted.
suspend fun syncPhone(repo: MenuRepo, phone: String, menuVM: MenuVM, user: State<User>) {
    repo.updateStaffPhone(phone)
    // Runs after the update returns, so it reads the new number.
    menuVM.refresh()
}

fun submitPhone(
    sc: CoroutineScope,
    newPhone: MutableState<String>,
    repo: MenuRepo,
    menuVM: MenuVM,
    user: State<User>,
    editPhone: MutableState<Boolean>
) {
    // Strip surrounding whitespace and all inner spaces
    val phone = readNewPhone(newPhone).trim().replace(" ", "")
    // Input of only spaces becomes empty, so nothing is saved and the editor stays open. " 555 12
    // 34 " becomes "5551234".
    if (phone.isNotEmpty()) {
        // The session takes the new number before the sync runs, so the screen shows it at once.
        UserSession.updatePhone(phone)
        val repo2 = repo
        val menuVM2 = menuVM
        val user2 = user
        sc.launch {
            syncPhone(repo2, phone, menuVM2, user2)
        }
        // Closes the editor without waiting for the launched sync.
        writeEditPhone(editPhone, false)
    }
}

fun hideEditPhone(editPhone: MutableState<Boolean>) { writeEditPhone(editPhone, false) }
/**
 * Prefills the current phone, or empty when there is none.
 */
fun startEdit(editPhone: MutableState<Boolean>, user: State<User>, newPhone: MutableState<String>) { writeEditPhone(editPhone, true); writeNewPhone(newPhone, currentUser(user)?.phone ?: "") }
