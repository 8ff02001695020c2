/*
 * Holds the admin screen's fixed labels, icons and dialog titles as prebuilt composable lambdas,
 * none of which take parameters. The lambdas come in two shapes: those with a RowScope receiver
 * fill row-content slots, and those without one fill label, placeholder, title and icon slots.
 * Apart from addCategoryIcon, which reads the theme, each lambda draws the same content every time
 * it runs. Orange marks secondary actions and white marks primary ones.
 */
package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The leading FF byte makes this colour fully opaque; being private, it is shared only by the
 * lambdas below.
 */
private val Orange = Color(0xFFFF9800)

/**
 * A Kotlin object is initialised once on first access, so each property holds a single lambda
 * instance that every caller reuses.
 */
internal object ComposableSingletonsAdminScreenKt {
    // This is the 16.sp variant; exitButtonLabel is the smaller 13.sp form of the same style.
    internal val logoutButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "退出登录",
            color = Orange,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    /**
     * The RowScope receiver matches row-content slots such as a button body. This one uses 13.sp,
     * a smaller variant of the 16.sp label above.
     */
    internal val exitButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "退出",
            color = Orange,
            fontSize = 13.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    /**
     * The form without a receiver fits label, placeholder and icon slots rather than row content.
     */
    internal val newPhoneFieldLabel: @Composable () -> Unit = {
        Text(
            "新电话号码",
            fontSize = 12.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    // At 14.sp in gray, the placeholder is larger than the 12.sp field label that pairs with it.
    internal val newPhoneFieldPlaceholder: @Composable () -> Unit = {
        Text(
            "输入新电话号码",
            color = Color.Gray,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    // White text, unlike the orange secondary labels, so it depends on the surrounding button for
    // contrast.
    internal val savePhoneButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "保存",
            color = Color.White,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    // This draws the same text and style as cancelAddButtonLabel, so a change to one is not picked
    // up by the other.
    internal val cancelPhoneButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "取消",
            color = Orange,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    // This uses the same 13.sp as exitButtonLabel, so the two render at the same size.
    internal val changePhoneButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "修改电话号码",
            color = Orange,
            fontSize = 13.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    // With no fontSize set, Text falls back to the size in the ambient text style that the hosting
    // slot provides.
    internal val dishNamesFieldLabel: @Composable () -> Unit = {
        Text(
            "菜品名称（每行一个，可粘贴多行）",
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val chooseCategoryLabel: @Composable () -> Unit = {
        Text(
            "选择类别",
            fontSize = 13.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    // The tint reads MaterialTheme at composition time, so this icon follows theme changes while
    // the other icons keep fixed colours.
    internal val addCategoryIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = "添加类别",
            modifier = Modifier.size(36.dp),
            tint = MaterialTheme.colorScheme.outline
        )
    }

    // This uses the 12.sp size of the phone field label, so the two inline editors read alike.
    internal val newCategoryFieldLabel: @Composable () -> Unit = {
        Text(
            "新类别名称",
            fontSize = 12.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val addCategoryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "添加",
            color = Color.White,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    // With no tint given, Icon uses the current content colour of the slot it is placed in.
    internal val cancelIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "取消",
            modifier = Modifier.size(20.dp)
        )
    }

    // Orange text at 14.sp, a size between the 13.sp and 16.sp labels.
    internal val refreshButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "刷新",
            color = Orange,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    // The row receiver lays the icon, the 4.dp gap and the text side by side, and both the icon
    // and the text use DarkGray.
    internal val addAdminButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.PersonAdd,
            contentDescription = "增加",
            modifier = Modifier.size(16.dp),
            tint = Color.DarkGray
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "增加管理员",
            color = Color.DarkGray,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    // At 14.dp, this is the smallest icon here.
    internal val resetDeviceIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.PhoneAndroid,
            contentDescription = "重置设备",
            modifier = Modifier.size(14.dp),
            tint = Orange
        )
    }

    // This reuses the Close glyph from cancelIcon, but at 60% alpha red so it reads as a delete
    // action.
    internal val deleteUserIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "删除",
            modifier = Modifier.size(16.dp),
            tint = Color.Red.copy(alpha = 0.6f)
        )
    }

    // This is the only bold text in the object, and at 20.sp it is the largest.
    internal val addAdminDialogTitle: @Composable () -> Unit = {
        Text(
            "增加管理员",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif
        )
    }

    // Like dishNamesFieldLabel, this takes its size from the field's label style.
    internal val nameFieldLabel: @Composable () -> Unit = {
        Text(
            "姓名",
            fontFamily = FontFamily.SansSerif
        )
    }

    // White 16.sp text, styled like savePhoneButtonLabel.
    internal val confirmAddButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "确认添加",
            color = Color.White,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    /**
     * This matches the phone editor's cancel label but is a separate instance, for the add-admin
     * dialog.
     */
    internal val cancelAddButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "取消",
            color = Orange,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    }
}
