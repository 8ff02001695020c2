/*
 * Holds fixed composable lambdas for the employee menu screen: an empty-list notice, breakfast and
 * lunch section headers, a delete icon, two button labels, and the label and placeholder for an
 * optional remark field. Each is a val in an object, so it is built once and every caller gets the
 * same lambda instance rather than a new one on each recomposition. The receiver type shows where
 * each fits: LazyItemScope lambdas are item content for a lazy list, RowScope lambdas fill a
 * button's row content slot, and the plain ones fill icon or text-field label slots. None takes
 * parameters or reads state, so their text and styling never change at runtime.
 */
package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by EmployeeScreen.
 */
internal object ComposableSingletonsEmployeeScreen {

    // ── 空菜谱提示 ──
    internal val emptyMenuItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(30.dp),
            contentAlignment = Alignment.Center
        ) {
            // Shown as a single list item when there are no menus ("暂无菜谱" means no menus yet); the
            // 30dp padding and center alignment keep it away from the list edges.
            Text(
                "暂无菜谱",
                color = Color.Gray,
                fontSize = 16.sp,
                fontFamily = FontFamily.SansSerif
            )
        }
    }

    // ── 早餐标题栏 ──
    internal val breakfastHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(BreakfastHeaderYellow, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The breakfast header keeps the default text color on its yellow background, while
            // the lunch header uses white; both share the same 8dp rounded background and padding,
            // so a layout change to one should be copied to the other.
            Text("早餐", fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
        }
    }

    // ── 午餐标题栏 ──
    internal val lunchHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(LunchHeaderOrange, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // White text keeps the title readable on the darker orange lunch background.
            Text("午餐", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
        }
    }

    // ── Icon: Delete ──
    internal val deleteMenuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "删除",
            modifier = Modifier.size(16.dp),
            tint = Color.Red.copy(alpha = 0.5f)
        )
    }

    // ── Text: 撤销外带 ──
    internal val cancelTakeoutButtonLabel: @Composable RowScope.() -> Unit = {
        Text("撤销外带", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
    }

    // ── Text: 已预约 ──
    internal val bookedButtonLabel: @Composable RowScope.() -> Unit = {
        Text("已预约", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
    }

    // ── TextField label: 备注（选填） ──
    internal val remarkFieldLabel: @Composable () -> Unit = {
        Text("备注（选填）", fontSize = 13.sp, fontFamily = FontFamily.SansSerif)
    }

    // ── TextField placeholder: 如：少辣、不要香菜等 ──
    internal val remarkFieldPlaceholder: @Composable () -> Unit = {
        Text("如：少辣、不要香菜等", color = Color.Gray, fontSize = 13.sp, fontFamily = FontFamily.SansSerif)
    }
}
