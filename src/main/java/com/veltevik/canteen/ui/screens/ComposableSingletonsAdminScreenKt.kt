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

private val Orange = Color(0xFFFF9800)

/**
 * Holds composable content built once and shared, so each recomposition passes the same lambda
 * instance rather than a fresh one. None of these lambdas captures any state, which is what lets
 * one instance serve every caller.
 */
internal object ComposableSingletonsAdminScreenKt {
    /**
     * Each field name carries the lambda's former group key, with "_" for a minus sign, so key
     * -1800303179 became `lambda$_1800303179`. Keep the names unique within this object.
     */
    internal val `lambda$_1800303179`: @Composable RowScope.() -> Unit = {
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
    internal val `lambda$1384281450`: @Composable RowScope.() -> Unit = {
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
    internal val `lambda$_194628437`: @Composable () -> Unit = {
        Text(
            "新电话号码",
            fontSize = 12.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    /**
     * Gray 14.sp marks this as placeholder text, unlike the 12.sp label paired with it.
     */
    internal val `lambda$2098027530`: @Composable () -> Unit = {
        Text(
            "输入新电话号码",
            color = Color.Gray,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val `lambda$1251941989`: @Composable RowScope.() -> Unit = {
        Text(
            "保存",
            color = Color.White,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val `lambda$618469351`: @Composable RowScope.() -> Unit = {
        Text(
            "取消",
            color = Orange,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val `lambda$1317198497`: @Composable RowScope.() -> Unit = {
        Text(
            "修改电话号码",
            color = Orange,
            fontSize = 13.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    /**
     * No fontSize is set here, so the size comes from the surrounding text style.
     */
    internal val `lambda$_268487385`: @Composable () -> Unit = {
        Text(
            "菜品名称（每行一个，可粘贴多行）",
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val `lambda$_35832232`: @Composable () -> Unit = {
        Text(
            "选择类别",
            fontSize = 13.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    /**
     * The outline tint comes from MaterialTheme, so it follows the active colour scheme, unlike
     * the fixed colours elsewhere.
     */
    internal val `lambda$72339526`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = "添加类别",
            modifier = Modifier.size(36.dp),
            tint = MaterialTheme.colorScheme.outline
        )
    }

    internal val `lambda$983566950`: @Composable () -> Unit = {
        Text(
            "新类别名称",
            fontSize = 12.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val `lambda$402233404`: @Composable RowScope.() -> Unit = {
        Text(
            "添加",
            color = Color.White,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val `lambda$2089549930`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "取消",
            modifier = Modifier.size(20.dp)
        )
    }

    internal val `lambda$1149722442`: @Composable RowScope.() -> Unit = {
        Text(
            "刷新",
            color = Orange,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    /**
     * The icon and text sit side by side in the receiving Row, in this order.
     */
    internal val `lambda$_2116869571`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.PersonAdd,
            contentDescription = "增加",
            modifier = Modifier.size(16.dp),
            tint = Color.DarkGray
        )
        // Puts a 4.dp gap between the 16.dp icon and the text, so they don't touch.
        Spacer(Modifier.width(4.dp))
        Text(
            "增加管理员",
            color = Color.DarkGray,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val `lambda$_1699740048`: @Composable () -> Unit = {
        Icon(
            Icons.Default.PhoneAndroid,
            contentDescription = "重置设备",
            modifier = Modifier.size(14.dp),
            tint = Color(0xFFFF9800)
        )
    }

    internal val `lambda$1541167509`: @Composable () -> Unit = {
        // An alpha of 0.6f softens the red to 60% opacity.
        Icon(
            Icons.Default.Close,
            contentDescription = "删除",
            modifier = Modifier.size(16.dp),
            tint = Color.Red.copy(alpha = 0.6f)
        )
    }

    internal val `lambda$_387496872`: @Composable () -> Unit = {
        Text(
            "增加管理员",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val `lambda$_882881239`: @Composable () -> Unit = {
        Text(
            "姓名",
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val `lambda$_1748257980`: @Composable RowScope.() -> Unit = {
        Text(
            "确认添加",
            color = Color.White,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    /**
     * This matches the earlier cancel label at 86 but has its own key, so the two stay separate
     * instances in separate places.
     */
    internal val `lambda$_21520237`: @Composable RowScope.() -> Unit = {
        Text(
            "取消",
            color = Orange,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    }
}
