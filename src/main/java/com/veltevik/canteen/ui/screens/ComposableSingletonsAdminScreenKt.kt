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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds composable content built once and shared, so each recomposition passes the same lambda
 * instance rather than a fresh one. None of these lambdas captures any state, which is what lets
 * one instance serve every caller.
 */
internal object `ComposableSingletons$AdminScreenKt` {
    /**
     * The first argument is the group key, and the field name follows it with "_" for a minus
     * sign, so key -1800303179 becomes `lambda$_1800303179`. Keep keys unique within this object.
     * Passing false turns off tracking, since nothing captured can change.
     */
    internal val `lambda$_1800303179` = composableLambdaInstance(
        -1800303179,
        false,
    ) @Composable { _: RowScope ->
        Text(
            "退出登录",
            color = Orange,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The three-argument cast, with a RowScope receiver plus Composer and changed-flags Int,
     * matches row-content slots such as a button body. This one uses 13.sp, a smaller variant of
     * the 16.sp label above.
     */
    internal val `lambda$1384281450` = composableLambdaInstance(
        1384281450,
        false,
    ) @Composable { _: RowScope ->
        Text(
            "退出",
            color = Orange,
            fontSize = 13.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The two-argument form (Composer, changed Int) has no receiver, so it fits label, placeholder
     * and icon slots rather than row content.
     */
    internal val `lambda$_194628437` = composableLambdaInstance(
        -194628437,
        false,
    ) @Composable {
        Text(
            "新电话号码",
            fontSize = 12.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Gray 14.sp marks this as placeholder text, unlike the 12.sp label paired with it.
     */
    internal val `lambda$2098027530` = composableLambdaInstance(
        2098027530,
        false,
    ) @Composable {
        Text(
            "输入新电话号码",
            color = Color.Gray,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$1251941989` = composableLambdaInstance(
        1251941989,
        false,
    ) @Composable { _: RowScope ->
        Text(
            "保存",
            color = Color.White,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$618469351` = composableLambdaInstance(
        618469351,
        false,
    ) @Composable { _: RowScope ->
        Text(
            "取消",
            color = Orange,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1317198497` = composableLambdaInstance(
        1317198497,
        false,
    ) @Composable { _: RowScope ->
        Text(
            "修改电话号码",
            color = Orange,
            fontSize = 13.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * No fontSize is set here, so the size comes from the surrounding text style.
     */
    internal val `lambda$_268487385` = composableLambdaInstance(
        -268487385,
        false,
    ) @Composable {
        Text(
            "菜品名称（每行一个，可粘贴多行）",
            fontFamily = FontFamily.SansSerif
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_35832232` = composableLambdaInstance(
        -35832232,
        false,
    ) @Composable {
        Text(
            "选择类别",
            fontSize = 13.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function2<Composer, Int, Unit>

    /**
     * The outline tint comes from MaterialTheme, so it follows the active colour scheme, unlike
     * the fixed colours elsewhere.
     */
    internal val `lambda$72339526` = composableLambdaInstance(
        72339526,
        false,
    ) @Composable {
        Icon(
            Icons.Default.Add,
            contentDescription = "添加类别",
            modifier = Modifier.size(36.dp),
            tint = MaterialTheme.colorScheme.outline
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$983566950` = composableLambdaInstance(
        983566950,
        false,
    ) @Composable {
        Text(
            "新类别名称",
            fontSize = 12.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$402233404` = composableLambdaInstance(
        402233404,
        false,
    ) @Composable { _: RowScope ->
        Text(
            "添加",
            color = Color.White,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$2089549930` = composableLambdaInstance(
        2089549930,
        false,
    ) @Composable {
        Icon(
            Icons.Default.Close,
            contentDescription = "取消",
            modifier = Modifier.size(20.dp)
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$1149722442` = composableLambdaInstance(
        1149722442,
        false,
    ) @Composable { _: RowScope ->
        Text(
            "刷新",
            color = Orange,
            fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The icon and text sit side by side in the receiving Row, in this order.
     */
    internal val `lambda$_2116869571` = composableLambdaInstance(
        -2116869571,
        false,
    ) @Composable { _: RowScope ->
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
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1699740048` = composableLambdaInstance(
        -1699740048,
        false,
    ) @Composable {
        Icon(
            Icons.Default.PhoneAndroid,
            contentDescription = "重置设备",
            modifier = Modifier.size(14.dp),
            tint = Color(0xFFFF9800)
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$1541167509` = composableLambdaInstance(
        1541167509,
        false,
    ) @Composable {
        // An alpha of 0.6f softens the red to 60% opacity.
        Icon(
            Icons.Default.Close,
            contentDescription = "删除",
            modifier = Modifier.size(16.dp),
            tint = Color.Red.copy(alpha = 0.6f)
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_387496872` = composableLambdaInstance(
        -387496872,
        false,
    ) @Composable {
        Text(
            "增加管理员",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_882881239` = composableLambdaInstance(
        -882881239,
        false,
    ) @Composable {
        Text(
            "姓名",
            fontFamily = FontFamily.SansSerif
        )
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_1748257980` = composableLambdaInstance(
        -1748257980,
        false,
    ) @Composable { _: RowScope ->
        Text(
            "确认添加",
            color = Color.White,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * This matches the earlier cancel label at 86 but has its own key, so the two stay separate
     * instances in separate places.
     */
    internal val `lambda$_21520237` = composableLambdaInstance(
        -21520237,
        false,
    ) @Composable { _: RowScope ->
        Text(
            "取消",
            color = Orange,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    } as Function3<RowScope, Composer, Int, Unit>
}
