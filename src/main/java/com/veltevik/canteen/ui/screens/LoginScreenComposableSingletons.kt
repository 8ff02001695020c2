package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

// Shared content lambdas of the login screen: button labels and text field labels.
object LoginScreenComposableSingletons {
    /**
     * Built once and shared by every composition. The block captures nothing, so one instance
     * serves all callers. Each name must stay distinct from the others.
     */
    internal val `lambda$1115881310`: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            fontSize = 18.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    /**
     * Only this label sets Color.White; the cancel label takes the surrounding content color.
     */
    internal val `lambda$397222688`: @Composable RowScope.() -> Unit = {
        Text(
            text = "确认注册",
            color = Color.White,
            fontSize = 18.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    /**
     * Field label slots take no RowScope receiver.
     */
    internal val `lambda$2049233329`: @Composable () -> Unit = {
        Text(
            text = "姓名",
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val `lambda$-43380582`: @Composable () -> Unit = {
        Text(
            text = "电话号码",
            fontFamily = FontFamily.SansSerif
        )
    }
}
