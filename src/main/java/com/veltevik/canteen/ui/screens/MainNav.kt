/*
 * Root composable for the app: it gates everything on login, restores or fetches a downloaded
 * update package, and then shows a bottom-tab scaffold. On first composition a pending install
 * record is read from the "canteen_update" preferences. While logged out with a saved name, a
 * spinner shows as local and then cloud login are tried. Once logged in, the app version is
 * checked once, and a downloaded APK is offered only after its package and signer match this app.
 * That preference record is written by the download step, read back on restore, and cleared by the
 * dialog's buttons, so all three must use the same two keys.
 */
package com.veltevik.canteen.ui.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.DynamicFeed
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.veltevik.canteen.data.model.AppVersion
import com.veltevik.canteen.data.remote.SupabaseProvider
import com.veltevik.canteen.data.repository.MenuRepo
import com.veltevik.canteen.service.RealtimeSvc
import com.veltevik.canteen.ui.viewmodels.DynamicVM
import com.veltevik.canteen.ui.viewmodels.MenuVM
import com.veltevik.canteen.ui.viewmodels.UserSession
import com.veltevik.canteen.util.AppLog
import com.veltevik.canteen.util.DateUtils
import java.io.File
import kotlinx.coroutines.launch

// 待安装更新的 SharedPreferences 键
private const val UPDATE_PREFS = "canteen_update"
/**
 * Absolute path of the downloaded APK; its presence alone marks an install as pending.
 */
private const val KEY_APK_PATH = "apk_path"
/**
 * Used only for the dialog text; a restored record without it shows the generic message.
 */
private const val KEY_VERSION_NAME = "version_name"

// ── 当前app色彩 ──
private val Orange = Color(0xFFFF9800)
private val Cream = Color(0xFFFFF8F0)

/**
 * The order below matters: the update and account-notice dialogs are emitted before the loading
 * and login early returns, so they also show over the login screen, while everything after those
 * returns runs only when logged in.
 */
@Composable
fun MainNav() {
    // ── 登录态 ──
    val user by UserSession.user.collectAsState()
    // Every gate below keys on this, so a change in the user flow switches between the loading,
    // login and main views on recomposition.
    val loggedIn = user != null

    // 有保存的用户名时先尝试自动登录（完成前显示 loading）
    var autoLogging by remember { mutableStateOf(UserSession.savedName().isNotEmpty()) }

    // 重新登录状态
    var showLogin by remember { mutableStateOf(false) }

    // 强制登出通知弹窗
    var accountNotice by remember { mutableStateOf<String?>(null) }

    // Tied to this composition; checks launched from the resume observer are cancelled when
    // MainNav leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so the version check and both session probes share one instance across
    // recompositions.
    val repo = remember { MenuRepo() }
    val ctx = LocalContext.current

    // ── 版本更新状态（SharedPreferences 持久化，进程重建可恢复）──
    val prefs = remember { ctx.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE) }
    // The install dialog shows only while both this and downloadedFile are non-null, and every
    // path that clears one also clears the other.
    var updateDialog by remember { mutableStateOf<AppVersion?>(null) }
    var downloadedFile by remember { mutableStateOf<File?>(null) }

    // 检查安装包是否已下载完成（从 SharedPreferences 恢复）
    LaunchedEffect(Unit) {
        // A null path means no install is pending, so nothing is restored.
        val path = prefs.getString(KEY_APK_PATH, null)
        if (path != null) {
            val file = File(path)
            // The signature is checked again here, not only after download, so a recorded file
            // that no longer matches this app is not offered.
            if (file.exists() && isSignedLikeInstalledApp(ctx, file)) {
                // APK 已下载完成，恢复记录，弹出安装提示
                val cachedVersionName = prefs.getString(KEY_VERSION_NAME, "") ?: ""
                downloadedFile = file
                // Only version_name is set; the dialog reads no other field of the AppVersion.
                updateDialog = AppVersion(version_name = cachedVersionName)
            } else {
                // APK 文件被删除或签名与当前应用不一致，清理 SP
                if (file.exists()) file.delete()
                // The record is dropped whenever the file is missing or fails the check, so the
                // next launch does not try it again.
                prefs.edit().remove(KEY_APK_PATH).remove(KEY_VERSION_NAME).apply()
            }
        }
    }

    // ── 启动更新检测：登录后（每次启动只检测一次，不重复请求）──
    var checkedUpdate by remember { mutableStateOf(false) }
    // The effect starts only once loggedIn is true; checkedUpdate then takes this branch out of
    // composition, so it runs once per lifetime of this composable.
    if (loggedIn && !checkedUpdate) {
        LaunchedEffect(Unit) {
            try {
                val v = repo.checkAppVersion()
                Log.i("Update", "checkAppVersion result: $v")
                // A null result or a blank URL is treated as no update, since there is nothing to
                // download.
                if (v == null || v.apk_url.isBlank()) {
                    Log.i("Update", "No update available (latest=$v)")
                } else {
                    // Compares integer version codes, e.g. installed 12 against cloud 13
                    // downloads, while 13 against 13 or 14 against 13 stops here.
                    val currentVersionCode = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
                    Log.i("Update", "current=$currentVersionCode cloud=${v.version_code} url=${v.apk_url}")
                    if (currentVersionCode >= v.version_code) {
                        Log.i("Update", "Already up to date")
                    } else {
                        // 下载 APK
                        Log.i("Update", "Start downloading...")
                        // A null result is treated as a failed download; the progress callback
                        // only logs.
                        val file = SupabaseProvider.downloadApk(v.apk_url) { p ->
                            Log.i("Update", "Download progress: $p%")
                        }
                        // A file that parses to another package or signer is deleted and neither
                        // recorded nor offered.
                        if (file != null && !isSignedLikeInstalledApp(ctx, file)) {
                            Log.e("Update", "Downloaded package does not match this app's package or signature")
                            file.delete()
                        } else if (file != null) {
                            Log.i("Update", "Download complete: ${file.length()} bytes")
                            // 保存待安装记录
                            prefs.edit()
                                .putString(KEY_APK_PATH, file.absolutePath)
                                .putString(KEY_VERSION_NAME, v.version_name)
                                .apply()
                            // The preferences are written before the state so that, if the process
                            // is recreated, the restore effect above finds the record.
                            downloadedFile = file
                            updateDialog = v
                        } else {
                            Log.e("Update", "Download failed")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("Update", "Check error: ${e.message}", e)
                // 后台检测失败不影响正常使用
            }
            // Set after success, "no update" and caught errors alike, so a failing check is not
            // retried in this composition.
            checkedUpdate = true
        }
    }

    // ── 安装提示弹窗 ──
    if (updateDialog != null && downloadedFile != null) {
        // onInstall clears the record only when installApk reports the installer started; on false
        // the dialog stays so the user can tap again after granting the settings permission.
        UpdateDialog(
            version = updateDialog!!,
            onInstall = {
                val installed = installApk(ctx, downloadedFile!!)
                if (installed) {
                    // 安装已启动：清除 SharedPreferences 记录并关闭弹窗
                    clearPendingUpdate(prefs)
                    // clearPendingUpdate removes only the preference record; the APK file stays on
                    // disk.
                    updateDialog = null
                    downloadedFile = null
                }
            },
            onDismiss = {
                // 点"稍后安装"也清除记录
                clearPendingUpdate(prefs)
                updateDialog = null
                downloadedFile = null
            }
        )
    }

    // 强制登出通知弹窗
    accountNotice?.let { msg ->
        AlertDialog(onDismissRequest = { accountNotice = null },
            confirmButton = { TextButton(onClick = { accountNotice = null }) { Text("确定") } },
            title = { Text("提示") },
            text = { Text(msg, fontSize = 15.sp, fontFamily = FontFamily.SansSerif) },
            containerColor = Color.White
        )
    }

    // ── 静默续登（本地凭证优先，云端校验兜底）──
    if (!loggedIn && autoLogging) {
        // Runs only while logged out with a saved name: a local credential first, then a cloud
        // probe, and any result other than SUCCESS, or any exception, ends on the login page.
        LaunchedEffect(Unit) {
            // Used only to time the log messages.
            val t0 = System.currentTimeMillis()
            // Step 1a: 本地 autoLogin 信任本地凭证，无网络请求
            if (UserSession.tryLocalLogin()) {
                autoLogging = false
                AppLog.i("Login", "秒进成功（本地凭证，无网络请求）耗时 ${System.currentTimeMillis() - t0}ms")
                return@LaunchedEffect
            }
            // Step 1b: 本地无记录（首次登录）→ 云端校验决定是否免登录
            try {
                val users = repo.probeSession()
                val result = if (users != null) {
                    // The last argument is the same flag passed as cloudAvailable in the session
                    // re-check: a non-null user list means the cloud answered.
                    UserSession.login(UserSession.savedName(), UserSession.savedPhone(), users, true)
                } else {
                    // A null probe result is passed on as "cloud unavailable" with no user list;
                    // only SUCCESS from this call skips the login page.
                    UserSession.login(UserSession.savedName(), UserSession.savedPhone(), null, false)
                }
                if (result == UserSession.LoginResult.SUCCESS) {
                    autoLogging = false
                    AppLog.i("Login", "本地无记录，云端校验登录成功，耗时 ${System.currentTimeMillis() - t0}ms")
                    return@LaunchedEffect
                }
            } catch (_: Exception) {}
            // Step 1c: 无本地记录或校验失败 → 显示登录页
            autoLogging = false
            showLogin = true
        }
    }

    // 加载中（未登录 + autoLogging）
    if (!loggedIn && autoLogging) {
        // Spinner shown until silent login finishes; the return skips every logged-in effect
        // below.
        Surface(Modifier.fillMaxSize(), color = Cream) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Orange)
            }
        }
        return
    }

    // 未登录：显示登录页
    if (!loggedIn) {
        // The callback only resets showLogin; the main view appears once the user flow turns
        // non-null.
        LoginScreen(onLogin = { showLogin = false })
        return
    }

    // ── 已登录 ──
    val menuVM = remember { MenuVM() }
    // Both view models are remembered only after the login gate, so a logout drops them and the
    // next login creates fresh ones.
    val dynVM = remember { DynamicVM() }
    val isAdmin = UserSession.isAdmin()
    // Starts on tab 1, the feed tab, not the first item in the bar.
    var tab by remember { mutableIntStateOf(1) }

    // 实时通知
    DisposableEffect(Unit) {
        // Started when the logged-in section enters composition, stopped when it leaves.
        val svc = RealtimeSvc(ctx, menuVM.getRepoForNotif()).apply { start() }
        // Stopped in onDispose, so logout or leaving this section ends the realtime service.
        onDispose { svc.stop() }
    }

    // 启动轻量会话复核
    LaunchedEffect(Unit) {
        // Re-checks the session once per entry into the logged-in section; a null probe result is
        // treated as unreachable and skipped.
        try {
            val users = repo.probeSession() ?: return@LaunchedEffect
            val r = UserSession.login(UserSession.savedName(), UserSession.savedPhone(), users, cloudAvailable = true)
            when (r) {
                // CLOUD_DOWN is accepted as a pass, so only a definite answer from the cloud
                // forces a logout.
                UserSession.LoginResult.SUCCESS, UserSession.LoginResult.CLOUD_DOWN -> AppLog.i("Login", "会话复核通过")
                UserSession.LoginResult.DEVICE_MISMATCH -> {
                    AppLog.i("Login", "会话复核失败 DEVICE_MISMATCH — 强制退出")
                    // The notice is set before logout; its dialog sits above the login gate, so it
                    // stays visible on the login screen.
                    accountNotice = "该账号已绑定其他手机，请使用绑定过的手机登录。"
                    UserSession.logout()
                }
                else -> {
                    // Any result other than SUCCESS, CLOUD_DOWN or DEVICE_MISMATCH is reported as
                    // the account being removed.
                    AppLog.i("Login", "会话复核失败，账号已不在云端 — 强制退出")
                    accountNotice = "您的账号已被管理员移除，请重新登录。"
                    UserSession.logout()
                }
            }
        } catch (e: Exception) { AppLog.e("Login", "会话复核异常: ${e.message}", e) }
    }

    // 网络恢复时补拉动态
    val online by SupabaseProvider.connected.collectAsState()
    // Keyed on online, so it reruns on each change; the feed refreshes on entry if already online
    // and again whenever connectivity returns.
    LaunchedEffect(online) {
        if (online) {
            try { dynVM.refresh() } catch (_: Exception) {}
        }
    }

    // 返回前台时检查每日更新
    val lifecycleOwner = LocalLifecycleOwner.current
    // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME at once, so the
    // daily check also runs on entry, not only on return to foreground.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch {
                    // Called on every resume; the once-per-day limit lives in
                    // checkForUpdatesOncePerDay itself.
                    checkForUpdatesOncePerDay(menuVM, dynVM, ctx)
                }
            }
        }
        // Removed in onDispose so a changed or disposed lifecycle owner keeps no stale observer.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Zero insets leave no space for the system navigation bar.
    Scaffold(
        // 去掉系统导航栏留白
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
        NavigationBar(containerColor = Color.White, contentColor = Orange) {
            // Tapping the menu tab also jumps the menu view back to today.
            NavigationBarItem(selected = tab == 0, onClick = { tab = 0 ; menuVM.goToToday() },
                icon = { Icon(if (tab == 0) Icons.Filled.Restaurant else Icons.Outlined.Restaurant, "食谱") },
                label = { Text("食谱") },
                colors = NavigationBarItemDefaults.colors(selectedIconColor = Orange, selectedTextColor = Orange, indicatorColor = OrangeAccentBg))
            NavigationBarItem(selected = tab == 1, onClick = { tab = 1 },
                icon = { Icon(if (tab == 1) Icons.Filled.DynamicFeed else Icons.Outlined.DynamicFeed, "动态") },
                label = { Text("动态") },
                colors = NavigationBarItemDefaults.colors(selectedIconColor = Orange, selectedTextColor = Orange, indicatorColor = OrangeAccentBg))
            // The admin item exists only for admins, so the bar has two or three items.
            if (isAdmin) NavigationBarItem(selected = tab == 2, onClick = { tab = 2 },
                icon = { Icon(if (tab == 2) Icons.Filled.Dashboard else Icons.Outlined.Dashboard, "管理") },
                label = { Text("管理") },
                colors = NavigationBarItemDefaults.colors(selectedIconColor = Orange, selectedTextColor = Orange, indicatorColor = OrangeAccentBg))
        }
    }) { pad ->
        Box(Modifier.padding(pad)) { when (tab) {
            // Tab 2 without admin rights writes tab = 0 during composition, which triggers one
            // more recomposition onto the menu screen.
            0 -> EmployeeScreen(menuVM); 1 -> DynamicScreen(dynVM); 2 -> if (isAdmin) AdminScreen(menuVM) else { tab = 0 }
        }}
    }

}

// ── 安装 APK（Android 8.0+ 检查未知来源权限）──
private fun installApk(ctx: Context, file: File): Boolean {
    // Returns true only when the installer activity was started; false keeps the pending record
    // for a later try.
    return try {
        // Without the install-unknown-apps permission, the per-app settings screen opens instead
        // and nothing is installed.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            // Android 8.0+ 未授权"未知来源"权限 → 跳转系统设置
            val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                // The package: URI opens the settings entry for this app specifically.
                data = android.net.Uri.parse("package:${ctx.packageName}")
            }
            ctx.startActivity(i)
            false  // 未安装，保留记录，用户授权后再安装
        } else {
            // 已授权 → 启动安装
            val i = Intent(Intent.ACTION_VIEW).apply {
                // NEW_TASK allows starting from a non-activity context; the read grant lets the
                // installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                // The authority must match a FileProvider declared as "<package>.fileprovider"
                // whose paths cover this file, otherwise this throws and the catch returns false.
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                setDataAndType(uri, "application/vnd.android.package-archive")
            }
            ctx.startActivity(i)
            true  // 已启动安装
        }
    } catch (e: Exception) {
        // Any failure to start the installer lands here and keeps the record and dialog.
        Log.e("Update", "Install error: ${e.message}", e)
        false
    }
}

// 校验安装包的包名与签名证书是否与当前已安装应用一致
private fun isSignedLikeInstalledApp(ctx: Context, file: File): Boolean {
    // True only when the archive parses, names this app's package and passes the signer check; any
    // exception gives false.
    val pm = ctx.packageManager
    return try {
        // From API 28, signer data comes from SigningInfo; older releases compare signature sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            val archive = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
            if (archive.packageName != ctx.packageName) return false
            val info = archive.signingInfo ?: return false
            // With several signers, every one must also sign the installed app, and an empty list
            // fails.
            if (info.hasMultipleSigners()) {
                val signers = info.apkContentsSigners
                signers.isNotEmpty() && signers.all {
                    pm.hasSigningCertificate(ctx.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            } else {
                // With one signer, any certificate in the archive's rotation history that the
                // installed package accepts is enough.
                info.signingCertificateHistory.orEmpty().any {
                    pm.hasSigningCertificate(ctx.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            }
        } else {
            // Below API 28 the two signature sets must be equal and non-empty, e.g. {A} against
            // {A, B} fails.
            @Suppress("DEPRECATION")
            val flags = PackageManager.GET_SIGNATURES
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
            if (archive.packageName != ctx.packageName) return false
            @Suppress("DEPRECATION")
            val archiveSigs = archive.signatures?.toSet().orEmpty()
            @Suppress("DEPRECATION")
            val installedSigs = pm.getPackageInfo(ctx.packageName, flags).signatures?.toSet().orEmpty()
            archiveSigs.isNotEmpty() && archiveSigs == installedSigs
        }
    } catch (e: Exception) {
        Log.e("Update", "Signature check error: ${e.message}", e)
        false
    }
}

// 清除待安装记录
private fun clearPendingUpdate(prefs: SharedPreferences) {
    // Only the preference record is removed; the APK file is kept.
    prefs.edit().remove(KEY_APK_PATH).remove(KEY_VERSION_NAME).apply()
    // 只清 SP 记录，不删除 APK 文件
}

// ── 更新弹窗 ──
@Composable
private fun UpdateDialog(
    version: AppVersion,
    onInstall: () -> Unit,
    onDismiss: () -> Unit
) {
    // The no-op dismiss handler means neither back nor an outside tap closes the dialog; only the
    // two buttons do.
    androidx.compose.ui.window.Dialog(onDismissRequest = { /* 不允许点空白关闭 */ }) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("发现新版本", fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif, color = Orange)
                Spacer(Modifier.height(8.dp))
                // A restored record may carry an empty name (the "" default used on restore),
                // which falls back to the generic text.
                if (version.version_name.isNotBlank()) {
                    Text("新版本 ${version.version_name} 已下载完成", fontSize = 15.sp, fontFamily = FontFamily.SansSerif)
                } else {
                    Text("更新包已下载完成", fontSize = 15.sp, fontFamily = FontFamily.SansSerif)
                }
                Text("是否立即安装更新？", fontSize = 15.sp, fontFamily = FontFamily.SansSerif, color = Color.Gray)
                Spacer(Modifier.height(20.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f).height(48.dp), shape = RoundedCornerShape(12.dp)) {
                        Text("稍后安装")
                    }
                    Button(onClick = onInstall, modifier = Modifier.weight(1f).height(48.dp),
                        shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Orange)) {
                        Text("立即安装")
                    }
                }
            }
        }
    }
}

/** 每天首次调用时检查云端 notifications（菜单 + 动态），
 *  如有新内容则强制从云端拉取完整数据。*/
internal suspend fun checkForUpdatesOncePerDay(menuVM: MenuVM, dynVM: DynamicVM, ctx: Context) {
    // Kept in separate preferences from the update record, under its own date key.
    val prefs = ctx.getSharedPreferences("canteen_sync", Context.MODE_PRIVATE)
    val today = DateUtils.today()
    val lastCheck = prefs.getString("last_check_date", "")
    // Plain string comparison with the stored day, so any different value, including the first-run
    // "", lets the check proceed.
    if (lastCheck == today) return  // 今天已检查过
    // The date is saved before the fetch, so a failed fetch is not retried until the next day.
    prefs.edit().putString("last_check_date", today).apply()
    try {
        val repo = MenuRepo()
        val notifs = repo.fetchNewNotifications()
        var hasMenuUpdate = false
        var hasDynUpdate = false
        // Several notifications of one type collapse into one flag, so each view model reloads at
        // most once.
        for (n in notifs) {
            if (n.type == "menu") hasMenuUpdate = true
            if (n.type == "dynamic") hasDynUpdate = true
        }
        if (hasMenuUpdate) menuVM.forceLoadFromCloud()
        if (hasDynUpdate) dynVM.forceRefresh()
    } catch (_: Exception) {
        // 检测失败不影响后续正常流程
    }
}
