/*
 * Runs the canteen sign-in screen. On first composition it asks MenuRepo for the allowed-user
 * list, and whether that list arrives sets the cloud status banner; the list is also handed to
 * later login and registration steps. The name and phone go through doLogin, which cleans them up
 * and passes them to UserSession.login. Its result either calls onLogin, shows an error, or
 * switches the same screen to a registration-confirm view. Confirming writes a User through
 * MenuRepo.addAllowedUser, reloads the list, stores the user in UserSession and then calls
 * onLogin.
 */
package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.remote.SupabaseProvider
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.ui.viewmodels.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val Orange = Color(0xFFFF9800)
private val Cream = Color(0xFFFFF8F0)

@Composable
fun LoginScreen(onLogin: () -> Unit) {
    // The fields start with the name and phone UserSession last saved, so a returning user can
    // sign in without typing.
    var name by remember { mutableStateOf(UserSession.savedName()) }
    var phone by remember { mutableStateOf(UserSession.savedPhone()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var cloudUp by remember { mutableStateOf(false) }
    var cloudUserCount by remember { mutableIntStateOf(0) }
    // Starts as true so the first frame shows the connecting banner instead of briefly showing the
    // offline one before the probe finishes.
    var connecting by remember { mutableStateOf(true) }
    // Stays null until a probe succeeds. Login and the registration lookup both receive this
    // value, and with null the lookup finds no existing record, so registration always creates a
    // new id.
    var cloudUserList by remember { mutableStateOf<List<User>?>(null) }
    var showRegister by remember { mutableStateOf(false) }
    var regName by remember { mutableStateOf("") }
    var regPhone by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Remembered so that recomposition reuses a single repository instance instead of building a
    // new one on every frame.
    val repo = remember { MenuRepo() }

    // Probe cloud on first load
    LaunchedEffect(Unit) {
        connecting = true
        // A non-null list means the cloud answered, so the list doubles as the online flag; null
        // leaves cloudUp false and the count at 0.
        val ok = repo.probeSession()
        cloudUp = ok != null
        if (ok != null) {
            cloudUserList = ok
            cloudUserCount = ok.size
        }
        connecting = false
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Cream) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(60.dp))

            // Logo
            Text("职工食堂", color = Orange, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
            Spacer(Modifier.height(4.dp))
            Text("Canteen", color = Color(0xFFFFC107), fontSize = 14.sp, fontFamily = FontFamily.SansSerif, letterSpacing = 4.sp)

            Spacer(Modifier.height(24.dp))

            // Cloud status
            val cloudErr by SupabaseProvider.lastError.collectAsState()
            // The banner has three states checked in order: connecting wins over cloudUp, and
            // everything else is offline. While the probe runs it never shows red, even when
            // cloudUp is false.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = when {
                    connecting -> OrangeAccentBg
                    cloudUp -> Color(0xFFF1F8E9)
                    else -> Color(0xFFFFEBEE)
                }
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Text(
                        text = when {
                            connecting -> "正在连接云端..."
                            cloudUp -> "云端在线 · 用户${cloudUserCount}人"
                            else -> "未连接云端"
                        },
                        modifier = Modifier.fillMaxWidth(),
                        color = when { connecting -> Orange; cloudUp -> Color(0xFF2E7D32); else -> Color(0xFFC62828) },
                        fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.SansSerif, textAlign = TextAlign.Center
                    )
                    // The detail line from SupabaseProvider.lastError appears only in the settled
                    // offline state, so a stale error is not shown while connecting or once
                    // online.
                    if (!cloudUp && !connecting && cloudErr != null) {
                        Text("错误: ${cloudErr}", modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFC62828), fontSize = 9.sp, textAlign = TextAlign.Center)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // Replaces the login form in place, with no navigation. The shared error and loading
            // variables therefore carry over between the two views.
            if (showRegister) {
                // Confirm-registration screen
                Text("首次登录 — 确认注册", color = Orange, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
                Spacer(Modifier.height(10.dp))
                Text("姓名: ${regName}", fontSize = 18.sp, fontFamily = FontFamily.SansSerif)
                Text("电话: ${regPhone}", fontSize = 18.sp, fontFamily = FontFamily.SansSerif)
                Spacer(Modifier.height(6.dp))
                Text("确认后此电话将绑定您的账号，同名用户可通过不同电话号码区分。",
                    color = Color.Gray, fontSize = 13.sp, fontFamily = FontFamily.SansSerif)
                Spacer(Modifier.height(20.dp))
                // A failed registration stays on this screen, so its error shows here
                if (error != null) {
                    Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 14.sp, fontFamily = FontFamily.SansSerif)
                    Spacer(Modifier.height(8.dp))
                }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Cancel
                    OutlinedButton(
                        onClick = { showRegister = false; loading = false },
                        modifier = Modifier.weight(1f).height(56.dp),
                        shape = RoundedCornerShape(16.dp),
                        content = LoginScreenComposableSingletons.cancelButtonLabel
                    )

                    // Confirm
                    Button(
                        onClick = {
                            loading = true; error = null
                            scope.launch {
                                // Reuses a record with the same name, compared without case, whose
                                // phone is still empty. For example, a listed "Li Wei" with phone
                                // "" picked up as "li wei" keeps its id and role and gains the new
                                // phone.
                                val existing = cloudUserList?.firstOrNull { it.name.equals(regName, ignoreCase = true) && it.phone.isEmpty() }
                                // Without a matching record, the id becomes "u-" plus the current
                                // epoch milliseconds and the role defaults to "employee".
                                val newUser = User(
                                    id = existing?.id ?: "u-${System.currentTimeMillis()}",
                                    name = regName,
                                    phone = regPhone,
                                    role = existing?.role ?: "employee"
                                )
                                // addAllowedUser reports failure as a message string and success
                                // as null.
                                val err = repo.addAllowedUser(newUser)
                                // On failure the view stays on the confirm screen and loading is
                                // cleared, so Confirm is enabled again for a retry.
                                if (err != null) { error = err; loading = false }
                                else {
                                    // Reloads the list after the write so the banner count and any
                                    // later lookup include the user just added.
                                    val refreshed = repo.getAllowedUsers()
                                    cloudUserList = refreshed; cloudUserCount = refreshed.size
                                    // The session gets the same id, phone and role that were just
                                    // written, so the stored user matches the cloud record.
                                    UserSession.setUser(User(id = existing?.id ?: newUser.id, name = regName, phone = regPhone, role = newUser.role))
                                    // showRegister is cleared before onLogin, so the form view is
                                    // what remains if the screen stays on screen after login.
                                    showRegister = false; onLogin(); loading = false
                                }
                            }
                        },
                        modifier = Modifier.weight(1f).height(56.dp),
                        enabled = !loading,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Orange)
                    ) {
                        Text("登录 / 注册", color = Color.White, fontSize = 18.sp, fontFamily = FontFamily.SansSerif)
                    }
                }
            } else {
                // Normal login form
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.SansSerif, fontSize = 18.sp),
                    label = { Text("姓名", fontFamily = FontFamily.SansSerif) },
                    shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    singleLine = true
                )

                Spacer(Modifier.height(10.dp))

                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.SansSerif, fontSize = 18.sp),
                    label = { Text("电话号码", fontFamily = FontFamily.SansSerif) },
                    shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        doLogin(scope, loading, name, phone, { error = it }, onLogin, cloudUserList, cloudUp,
                            { loading = it }, { showRegister = it }, { regName = it }, { regPhone = it })
                    }),
                    singleLine = true
                )

                if (error != null) {
                    Spacer(Modifier.height(8.dp))
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.errorContainer) {
                        Text(error!!, modifier = Modifier.padding(10.dp),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            fontSize = 14.sp, fontFamily = FontFamily.SansSerif)
                    }
                }

                Spacer(Modifier.height(20.dp))

                Button(
                    onClick = {
                        doLogin(scope, loading, name, phone, { error = it }, onLogin, cloudUserList, cloudUp,
                            { loading = it }, { showRegister = it }, { regName = it }, { regPhone = it })
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = !loading,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Orange)
                ) {
                    // The spinner replaces the label only on this form's button; the confirm-view
                    // button just turns disabled while loading.
                    if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text("登录 / 注册", color = Color.White, fontSize = 18.sp, fontFamily = FontFamily.SansSerif)
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("电话为唯一登录凭证 · 重名通过电话区分", color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.SansSerif)
        }
    }
}

/**
 * Receives state as plain values plus setter lambdas, because a non-composable function cannot
 * write the screen's remembered variables directly.
 */
private fun doLogin(
    scope: CoroutineScope, loading: Boolean, name: String, phone: String,
    setError: (String?) -> Unit, onLogin: () -> Unit,
    cloudUserList: List<User>?, cloudUp: Boolean,
    setLoading: (Boolean) -> Unit,
    setShowRegister: (Boolean) -> Unit, setRegName: (String) -> Unit, setRegPhone: (String) -> Unit
) {
    // The loading value is the one captured at the last recomposition. It stops a second submit,
    // such as keyboard Done arriving while a login is already running.
    if (loading) return
    val n = name.trim()
    // Only spaces are stripped from the phone, and the name is only trimmed. For example, " 138
    // 0013 8000 " becomes "13800138000", while other separators such as dashes stay in.
    val p = phone.trim().replace(" ", "")
    // Checked after trimming, so input made only of spaces counts as empty and never reaches
    // UserSession.login.
    if (n.isEmpty() || p.isEmpty()) {
        setError("请填写姓名和电话号码")
        return
    }
    setLoading(true)
    setError(null)
    scope.launch {
        // Receives the cached list and online flag from the probe, not a fresh fetch, so its
        // decision rests on what the screen loaded.
        val result = UserSession.login(n, p, cloudUserList, cloudUp)
        when (result) {
            // Returns before the final setLoading(false), so on success loading stays true and the
            // inputs stay disabled while onLogin takes over.
            UserSession.LoginResult.SUCCESS -> { onLogin(); return@launch }
            // Hands over the trimmed name and phone, so the confirm view shows and registers
            // exactly what was checked, not the raw field text.
            UserSession.LoginResult.NEED_REGISTER -> { setShowRegister(true); setRegName(n); setRegPhone(p); setError(null) }
            UserSession.LoginResult.DEVICE_MISMATCH -> setError("请使用管理员手机登录")
            UserSession.LoginResult.NAME_TAKEN -> setError("该姓名已被其他电话号码绑定")
            UserSession.LoginResult.CLOUD_DOWN -> setError("无法连接云端服务器，请检查网络")
            UserSession.LoginResult.EMPTY_FIELDS -> setError("请填写姓名和电话号码")
        }
        // Reached for every result except SUCCESS, re-enabling the form so the user can correct
        // the input and try again.
        setLoading(false)
    }
}
