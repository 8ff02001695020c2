package com.veltevik.canteen.ui.screens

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltevik.canteen.data.model.Menu
import com.veltevik.canteen.ui.viewmodels.MenuVM
import com.veltevik.canteen.ui.viewmodels.UserSession
import com.veltevik.canteen.util.DateUtils
import kotlinx.coroutines.launch

private val Orange = Color(0xFFFF9800)
private val Cream = Color(0xFFFFF8F0)

/** 食谱页：按日期翻页浏览早餐/午餐，点赞/点踩，预约外带。 */
@Composable
fun EmployeeScreen(menuVM: MenuVM) {
    val datesState = menuVM.dates.collectAsState()
    val dates by datesState
    val sel by menuVM.sel.collectAsState()
    val bf by menuVM.bf.collectAsState()
    val lunch by menuVM.lunch.collectAsState()
    val rest by menuVM.rest.collectAsState()
    val loading by menuVM.loading.collectAsState()
    val ix by menuVM.ix.collectAsState()
    val snack by menuVM.snack.collectAsState()
    val scrollSignal by menuVM.scrollSignal.collectAsState()
    val user by UserSession.user.collectAsState()
    val isAdmin = user?.role == "admin"
    val sb = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    val pagerState = rememberPagerState(initialPage = dates.indexOf(sel).coerceAtLeast(0)) { dates.size }
    val selIndex = dates.indexOf(sel)
    val latestDates by rememberUpdatedState(dates)

    LaunchedEffect(snack) { snack?.let { sb.showSnackbar(it); menuVM.clearSnack() } }
    // The pager follows the selection when the date list arrives or changes.
    LaunchedEffect(dates) { if (selIndex >= 0 && pagerState.currentPage != selIndex) pagerState.scrollToPage(selIndex) }
    // 回到今天：goToToday sets pendingScrollDate before raising scrollSignal.
    LaunchedEffect(scrollSignal) {
        menuVM.pendingScrollDate?.let { d -> dates.indexOf(d).takeIf { it >= 0 }?.let { pagerState.animateScrollToPage(it) } }
    }
    // A page the user settles on becomes the selected date.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect { p ->
            latestDates.getOrNull(p)?.let { if (it != menuVM.sel.value) menuVM.selectDate(it) }
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(sb) },
        containerColor = Cream, contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = { TakeoutBar(menuVM) }
    ) { pv ->
        Column(Modifier.fillMaxSize().padding(pv)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { scope.launch { scrollToPreviousPage(selIndex, pagerState) } }, enabled = selIndex > 0) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "前一天")
                }
                Text(DateUtils.toWeekday(sel), Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    color = Orange, fontFamily = FontFamily.SansSerif)
                if (sel != DateUtils.today()) TextButton(onClick = { menuVM.goToToday() }) { Text("回到今天", color = Orange) }
                IconButton(onClick = { scope.launch { scrollToNextPage(selIndex, pagerState, datesState) } }, enabled = selIndex < dates.size - 1) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "后一天")
                }
            }
            if (loading) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Orange) }
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                val date = dates.getOrNull(page) ?: return@HorizontalPager
                // The selected date shows the view model's lists; a neighbour page shows its cache.
                val cached = if (date == sel) null else menuVM.currentMenusForDate(date)
                val pageBf = cached?.filter { it.meal_type.equals("breakfast", true) } ?: bf
                val pageLunch = cached?.filter { it.meal_type.equals("lunch", true) } ?: lunch
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (date == sel && rest && pageBf.isEmpty() && pageLunch.isEmpty()) {
                        item { Text("休息日，食堂不开餐", Modifier.fillMaxWidth().padding(top = 24.dp), color = Color.Gray, fontSize = 16.sp) }
                    } else if (pageBf.isEmpty() && pageLunch.isEmpty()) {
                        item(content = ComposableSingletonsEmployeeScreen.emptyMenuItem)
                    } else {
                        if (pageBf.isNotEmpty()) item(content = ComposableSingletonsEmployeeScreen.breakfastHeaderItem)
                        items(pageBf, key = { "b-" + it.id }) { m -> MenuRow(m, ix[m.id], isAdmin, menuVM) }
                        if (pageLunch.isNotEmpty()) item(content = ComposableSingletonsEmployeeScreen.lunchHeaderItem)
                        items(pageLunch, key = { "l-" + it.id }) { m -> MenuRow(m, ix[m.id], isAdmin, menuVM) }
                    }
                    item { Spacer(Modifier.height(12.dp)) }
                }
            }
        }
    }
}

@Composable
private fun MenuRow(m: Menu, mine: String?, isAdmin: Boolean, menuVM: MenuVM) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(Color.White)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(m.dish_name, fontSize = 16.sp, fontFamily = FontFamily.SansSerif)
                if (m.category.isNotEmpty()) Text(m.category, fontSize = 11.sp, color = Color.Gray)
            }
            IconButton(onClick = { menuVM.like(m) }) {
                Icon(Icons.Default.ThumbUp, if (mine == "like") "已赞" else "赞", tint = if (mine == "like") Orange else Color.LightGray)
            }
            Text("${m.likes_count}", fontSize = 13.sp)
            IconButton(onClick = { menuVM.dislike(m) }) {
                Icon(Icons.Default.ThumbDown, if (mine == "dislike") "已踩" else "踩", tint = if (mine == "dislike") Color.DarkGray else Color.LightGray)
            }
            Text("${m.dislikes_count}", fontSize = 13.sp)
            if (isAdmin) IconButton(onClick = { menuVM.deleteMenu(m.id) }, modifier = Modifier.size(32.dp),
                content = ComposableSingletonsEmployeeScreen.deleteMenuIcon)
        }
    }
}

// 外带：人数、提示、备注与预约/撤销
@Composable
private fun TakeoutBar(menuVM: MenuVM) {
    val show by menuVM.showTakeout.collectAsState()
    if (!show) return
    val locked by menuVM.locked.collectAsState()
    val msg by menuVM.msg.collectAsState()
    val hint by menuVM.takeoutHint.collectAsState()
    val hasOrdered by menuVM.hasOrdered.collectAsState()
    val takeoutDate by menuVM.takeoutDate.collectAsState()
    val remark by menuVM.remark.collectAsState()
    val count by menuVM.takeoutCount.collectAsState()
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text("${DateUtils.toShortWeekday(takeoutDate)} 外带 $count 人", fontSize = 13.sp, color = Color.Gray)
        hint?.let { Text(it, fontSize = 12.sp, color = Color(0xFFC62828)) }
        OutlinedTextField(
            value = remark, onValueChange = { menuVM.setRemark(it) }, Modifier.fillMaxWidth(),
            enabled = !locked && !hasOrdered, singleLine = true,
            label = ComposableSingletonsEmployeeScreen.remarkFieldLabel,
            placeholder = ComposableSingletonsEmployeeScreen.remarkFieldPlaceholder
        )
        Spacer(Modifier.height(6.dp))
        if (hasOrdered) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {}, Modifier.weight(1f).height(48.dp), enabled = false,
                    colors = ButtonDefaults.buttonColors(disabledContainerColor = Color(0xFF81C784)),
                    content = ComposableSingletonsEmployeeScreen.bookedButtonLabel)
                Button(onClick = { menuVM.cancelTakeout() }, Modifier.weight(1f).height(48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
                    content = ComposableSingletonsEmployeeScreen.cancelTakeoutButtonLabel)
            }
        } else {
            Button(onClick = { menuVM.submitTakeout() }, Modifier.fillMaxWidth().height(48.dp), enabled = !locked,
                colors = ButtonDefaults.buttonColors(containerColor = Orange)) {
                Text(msg, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
            }
        }
    }
}
